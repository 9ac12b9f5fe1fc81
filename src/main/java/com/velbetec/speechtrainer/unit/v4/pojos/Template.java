/*
 * Maps an XML Template element (its text plus optional id, role and timed attributes). Once init
 * is called with the section's options, it breaks the text into TemplateWord objects. getWords,
 * getWordsArray and getQuestionsInTemplate only hold data after init has run, and later init calls
 * do nothing because of the mIsInitiated flag. Each placeholder word is linked to the Option whose
 * id it carries, which supplies its correct answer and its shuffled choices.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Root(name = "Template")
public class Template implements Serializable {

    private static final long serialVersionUID = 8916607877760437687L;

    private static final String SPACE_DELIMITER = " ";

    @Attribute(name = "id", required = false)
    private int mId;

    private boolean mIsInitiated = false;

    @Attribute(name = "role", required = false)
    private String mRole;

    @Text
    private String mTemplate;

    @Attribute(name = "timed", required = false)
    private Integer mTime;

    private String mWordsArray[];
    private List<TemplateWord> mWords = new ArrayList<>();
    private Map<Integer, Option> mOptions;
    private int mQuestionsInTemplate = 0;

    /**
     * Turns both the two-character sequence backslash-n and real newlines into a spaced @@ marker,
     * so after splitting on spaces each line break is its own word; Hi, newline, there becomes Hi,
     * @@, there.
     */
    private String unEscape(String content) {
        return content.replaceAll("\\\\n", "\\\n").replaceAll("\\\n", " @@ ");
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the number of questions in the template
     */
    public int getQuestionsInTemplate() {
        return mQuestionsInTemplate;
    }

    /**
     * @return the role
     */
    public String getRole() {
        return mRole;
    }

    public String getTemplate() {
        return mTemplate;
    }

    public int getTime() {
        return mTime != null ? mTime : -1;
    }

    public List<TemplateWord> getWords() {
        return mWords;
    }

    /**
     * @return the wordsArray
     */
    public String[] getWordsArray() {
        return mWordsArray;
    }

    /**
     * Function that does all the magic: 1. un-escape template text 2. split
     * template into words 3. associate each PlaceHolder with the correct Option
     * 4. build a list of TemplateWord objects
     */
    public void init(List<Option> options) {
        if (!mIsInitiated) {
            mOptions = new HashMap<>();
            String newline = unEscape(mTemplate);
            // Splitting on a single space means two adjacent spaces yield an empty word.
            mWordsArray = newline.split(SPACE_DELIMITER);
            for (Option option : options) {
                option.initOptions();
                mOptions.put(option.getId(), option);
            }

            for (String word : mWordsArray) {
                TemplateWord templateWord = new TemplateWord(word);
                mWords.add(templateWord);

                // if current word is _ than it is a question
                if (templateWord.isPlaceHolder()) {
                    mQuestionsInTemplate++;
                    // Each placeholder id needs an option with that id; a missing one gives null
                    // here and the next line fails. When option ids repeat, the last option put
                    // into the map wins.
                    Option option = mOptions.get(templateWord.getId());

                    templateWord.setCorrectAnswer(option.getCorrectOption());
                    templateWord.setPossibleAnswers(option.getValues());
                }
            }
            mIsInitiated = true;
        }
    }

    /**
     * Unlike TemplateWord, this finds an underscore followed by digits anywhere in the text, not
     * only as a whole word.
     */
    public boolean isQuestion() {
        Pattern pattern = Pattern.compile("_([0-9])+");
        Matcher matcher = pattern.matcher(mTemplate);
        return matcher.find();
    }

    public boolean isTimed() {
        return getTime() != -1;
    }
}
