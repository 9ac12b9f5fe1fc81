/*
 * Holds one turn of a conversation exercise: its template, option, media and speaker role, plus
 * file paths derived from the app's data path and the unit id. The constructor stores the inputs
 * and then derives the paths, so they reflect the data path at construction time.
 */
package com.velbetec.speechtrainer.testprep.entities;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.v4.pojos.Media;
import com.velbetec.speechtrainer.unit.v4.pojos.Option;
import com.velbetec.speechtrainer.unit.v4.pojos.Template;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;

import java.io.Serializable;

public class ConversationItem implements Serializable {

    private static final long serialVersionUID = 5646117415984339606L;

    private Template mTemplate;
    private Option mOption;
    private Media mMedia;
    private String mUserRole;
    private long mUnitId;
    private String mPictureSourcePath;
    private String mPathToUnit;

    public ConversationItem(final Template template, final Option option, final Media media, final String userRole, final long unitId) {
        mTemplate = template;
        mOption = option;
        mMedia = media;
        mUserRole = userRole;
        mUnitId = unitId;
        init();
    }

    private void init() {
        // For unit 42 the folder is the data path followed by "units/42/", and the media source is
        // appended to it; with no media the picture path stays null.
        mPathToUnit = TrainerApplication.getAppState().getDataPath() + "units/" + mUnitId + "/";
        if (mMedia != null) {
            mPictureSourcePath = String.format("%s%s", mPathToUnit, mMedia.getSource());
        }
    }

    /**
     * Counts only words that have an answer and are marked correct, so unanswered words never
     * count; an empty word list gives 0.
     */
    public int getCorrectAnswersInItem() {
        int count = 0;
        for (TemplateWord word : mTemplate.getWords()) {
            if (word.hasAnswer() && word.isCorrect()) {
                count++;
            }
        }
        return count;
    }

    public String getImagePath() {
        return mPictureSourcePath;
    }

    public Template getTemplate() {
        return mTemplate;
    }

    public boolean isFirstUser() {
        // Only the literal is lowercased, so the role must equal "speaker1" exactly; "Speaker1"
        // returns false.
        return mUserRole != null && "speaker1".toLowerCase().equals(mUserRole);
    }
}
