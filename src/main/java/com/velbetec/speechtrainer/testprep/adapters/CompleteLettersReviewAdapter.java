/*
 * Lists the sections of a complete-the-letters exercise for review, one row per section, each
 * showing the user's answer against the result. Image sections use one layout: a picture loaded
 * from the unit's base path plus the media source, and the user's answer with underscores removed.
 * Text sections use another: the section template is rebuilt with the answer placed where the
 * option placeholder was. In both layouts a correct answer is coloured quiz_right. A wrong answer
 * is coloured quiz_wrong and followed by the correct one in parentheses. The choice between image
 * and text is made in getItemViewType and again in getView, and the two checks must stay the same.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteLetters;
import com.velbetec.speechtrainer.unit.v4.pojos.Section;
import com.velbetec.speechtrainer.unit.v4.pojos.SectionResult;

import java.util.ArrayList;
import java.util.List;

public class CompleteLettersReviewAdapter extends BaseAdapter {

    /**
     * Fixed when the adapter is built, so sections added to or removed from the exercise later are
     * not reflected in getCount.
     */
    private int count;
    private CompleteLetters letters;
    private Context context;
    /**
     * Only its base path is used here, to build the full path of each section's image file.
     */
    private Unit fileResolver;

    public CompleteLettersReviewAdapter(Context context, CompleteLetters letters, Unit fileResolver) {
        this.letters = letters;
        count = this.letters.getSections().size();
        this.fileResolver = fileResolver;
        this.context = context;
    }

    protected void bindImageItem(int position, Section section, View convertView) {
        SectionResult result = letters.getResult(section.getId());

        TextView sectionId = (TextView) convertView.findViewById(R.id.section_id);
        ImageView sectionImage = (ImageView) convertView.findViewById(R.id.section_image);
        TextView userSelection = (TextView) convertView.findViewById(R.id.user_selection);
        ImageView answerImage = (ImageView) convertView.findViewById(R.id.answer_image);

        sectionId.setText(String.valueOf(section.getId()));

        // Requires the stored answer to be a String (otherwise ClassCastException); every
        // underscore is removed, e.g. "c_t" becomes "ct".
        String userOption = ((String) result.getUserAnswer()).replace("_", "");
        Spannable spannable = new SpannableString(userOption);

        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
        // the image view is then cleared.
        Bitmap bitmap = BitmapFactory.decodeFile(fileResolver.getBasePath()
                + section.getMedia().getSource());

        sectionImage.setImageBitmap(bitmap);
        if (result.isCorrect()) {
            answerImage.setImageResource(R.drawable.quiz_review_right_answer);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_right)),
                    0, userOption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            userSelection.setText(spannable);
        } else {
            // A wrong answer is shown as the user's text, a space, then the correct answer in
            // brackets, e.g. "ct (cat)".
            String correctAnswer = "(" + (String) result.getCorrectAnswer() + ")";
            Spannable spannableCorrect = new SpannableString(correctAnswer);

            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_wrong)),
                    0, userOption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableCorrect.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_right)),
                    0, correctAnswer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            userSelection.setText(spannable);
            userSelection.append(" ");
            userSelection.append(spannableCorrect);
            answerImage.setImageResource(R.drawable.quiz_review_wrong_answer);
        }
    }

    protected void bindTextItem(int position, Section section, View convertView) {
        SectionResult result = letters.getResult(section.getId());

        TextView questionNumberText = (TextView) convertView.findViewById(R.id.question_number);

        // Text rows are numbered by position starting at 1, while image rows show the section id
        // instead.
        questionNumberText.setText(String.valueOf(position + 1));

        TextView userSelection = (TextView) convertView.findViewById(R.id.user_selection);
        ImageView answerImage = (ImageView) convertView.findViewById(R.id.answer_image);

        String userOption = (String) result.getUserAnswer();
        Spannable spannable = new SpannableString(userOption);

        String template = section.getTemplate().getTemplate();
        String strOptionId = "_" + String.valueOf(section.getOption().getId());
        // For example, template "I _3 apples" with option id 3 gives ["I ", " apples"]. split
        // keeps trailing empty strings here, so a template that ends with the placeholder yields an
        // empty last token. endsWith marks that case.
        String[] tokens = template.split(strOptionId, -1);
        boolean endsWith = template.endsWith(strOptionId);

        List<CharSequence> sequences = new ArrayList<CharSequence>();

        if (result.isCorrect()) {

            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_right)),
                    0, userOption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Three layouts of the placeholder: at the start, e.g. "_3 is red" gives ["", " is
            // red"] and the answer goes first; at the end, the answer goes last; otherwise it goes
            // between the two pieces. The template must contain the placeholder, because with a
            // single token the last branch reads tokens[1] and throws
            // ArrayIndexOutOfBoundsException.
            if (tokens[0].equals("")) {
                sequences.add(spannable);
                sequences.add(tokens[1]);
            } else if (endsWith) {
                sequences.add(tokens[0]);
                sequences.add(spannable);
            } else {
                sequences.add(tokens[0]);
                sequences.add(spannable);
                sequences.add(tokens[1]);
            }

            answerImage.setImageResource(R.drawable.quiz_review_right_answer);
        } else {
            String correctAnswer = "(" + (String) result.getCorrectAnswer() + ")";
            Spannable spannableCorrect = new SpannableString(correctAnswer);

            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_wrong)),
                    0, userOption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableCorrect.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.quiz_right)),
                    0, correctAnswer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            answerImage.setImageResource(R.drawable.quiz_review_wrong_answer);
            if (tokens[0].equals("")) {
                sequences.add(spannable);
                sequences.add(" ");
                sequences.add(spannableCorrect);
                sequences.add(tokens[1]);

            } else if (endsWith) {
                sequences.add(tokens[0]);
                sequences.add(spannable);
                sequences.add(" ");
                sequences.add(spannableCorrect);
            } else {
                sequences.add(tokens[0]);
                sequences.add(spannable);
                sequences.add(" ");
                sequences.add(spannableCorrect);
                sequences.add(tokens[1]);
            }

        }
        // TextUtils.concat keeps each piece's colour spans, so the sentence shows plain template
        // text around the coloured answers.
        userSelection.setText(TextUtils.concat(sequences.toArray(new CharSequence[0])));
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return letters.getSections().get(position);
    }

    @Override
    public long getItemId(int position) {
        Section section = letters.getSections().get(position);
        return section.getId();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list hand back only a recycled view of the same layout; type 0 is
        // the image layout and type 1 is the text layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Section section = (Section) getItem(position);
        return (section.getMedia() != null && section.getMedia().isImage()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = (Section) getItem(position);
        // Must match the test in getItemViewType, or a recycled view of the wrong layout would
        // reach the bind method and its findViewById calls would return null.
        if (section.getMedia() != null && section.getMedia().isImage()) {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(
                        R.layout.complete_letters_review_image_item, null);
            }
            bindImageItem(position, section, convertView);
        } else {
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(
                        R.layout.complete_letters_review_text_item, null);
            }
            bindTextItem(position, section, convertView);
        }
        // The row view's id is set to the section id, so a row can be found by section id.
        convertView.setId(((Section) getItem(position)).getId());

        return convertView;
    }
}
