/*
 * Renders answered conversations read-only: each item becomes a chat row whose template words are
 * laid out in a FlowLayout, beside a character picture loaded from a local file. Placeholder words
 * are colored by result. A correct answer shows in correctColor, and a wrong one shows in
 * wrongColor followed by the correct answer in brackets. A missing answer shows as an underlined
 * blank in wrongColor. getView sets the shared words field before addWords reads it, and no view
 * here takes clicks.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp_new_client.ui.views.FlowLayout;
import com.velbetec.speechtrainer.sp_new_client.ui.views.FlowLayout.LayoutParams;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.ConversationItem;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConversationReviewAdapter extends BaseAdapter {

    /**
     * The list this instance reads, set by the constructor.
     */
    private ArrayList<ConversationItem> items = null;

    private Context context;

    private LayoutInflater inflater;

    private int viewPadding;
    private int wordPadding;
    private int answerTextSize;

    /**
     * Words of the row being built. getView replaces it before each addWords call.
     */
    private List<TemplateWord>  words;

    private File imageFile;

    private int correctColor;

    private int wrongColor;

    /**
     * Colors and sizes are read from resources once. The paddings are used as pixels and
     * answerTextSize as sp.
     */
    public ConversationReviewAdapter(Context context, ArrayList<ConversationItem> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        viewPadding = context.getResources().getInteger(R.integer.view_padding);
        wordPadding = context.getResources().getInteger(R.integer.quiz_word_padding);
        answerTextSize = context.getResources().getInteger(R.integer.answer_text_size);
        correctColor = context.getResources().getColor(R.color.correct_answer_word_color);
        wrongColor = context.getResources().getColor(R.color.wrong_answer_word_color);
    }

    /**
     * Returns two views for a wrongly answered placeholder and one view for any other word. For
     * example, a user answer "a" with correct answer "e" gives an underlined "a" in wrongColor,
     * then "(e)" in correctColor. Non-placeholder words keep the black or white base color that
     * asText chooses.
     */
    private List<TextView> createWordViews(final TemplateWord word, FlowLayout container, boolean asText) {
        List<TextView> textViews = new ArrayList<>();
        TextView textView = new TextView(context);

        int textColor;

        if(asText) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, answerTextSize);

        if (word.isPlaceHolder()) {
            if (word.hasAnswer()) {
                if (word.isCorrect()) {
                    SpannableString spanString = new SpannableString(word.getUserAnswer());
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                    textView.setText(spanString);
                    textColor = correctColor;
                } else {
                    SpannableString spanString = new SpannableString(word.getUserAnswer());
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                    textView.setText(spanString);
                    textColor = wrongColor;
                    textView.setTextColor(textColor);
                    textViews.add(textView);
                    TextView correctAnswerView = new TextView(context);
                    correctAnswerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, answerTextSize);
                    correctAnswerView.setText(String.format("(%s)", word.getCorrectAnswer()));
                    correctAnswerView.setTextColor(correctColor);
                    textViews.add(correctAnswerView);
                    // Returns early because this branch has already colored and added both of its
                    // views.
                    return textViews;
                }
            } else {
                // Eight spaces give the unanswered blank enough width for the underline to show.
                SpannableString spanString = new SpannableString("        ");
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                textView.setText(spanString);
                textColor = wrongColor;
            }
            // Applies the color picked by the correct branch or the unanswered branch. The
            // wrong-answer branch has already returned.
            textView.setTextColor(textColor);
        } else {
            textView.setText(word.getText());
        }

        textViews.add(textView);
        return textViews;
    }

    private void addWords(FlowLayout container, boolean asText) {
        for (TemplateWord word : words) {
            List<TextView> wordViews = createWordViews(word, container, asText);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(wordPadding, 0, wordPadding, 0);
            // Both views of a wrongly answered word are added in turn, so the bracketed correct
            // answer sits right after the user's answer.
            for (View textView : wordViews) {
                container.addView(textView, lp);
            }
        }
        container.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
        container.invalidate();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A fresh row is inflated on each call, and convertView is not reused.
     */
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final ConversationItem item = items.get(position);

        View view;

        words = item.getTemplate().getWords();

        // isFirstUser chooses the left layout with white text. Other items get the right layout
        // and black text.
        boolean right = item.isFirstUser();

        if(right) {
            view = inflater.inflate(R.layout.conversation_left_layout, null);
        } else {
            view = inflater.inflate(R.layout.conversation_right_layout, null);
        }

        ImageView characterImage = (ImageView) view.findViewById(R.id.character_image);
        FlowLayout container = (FlowLayout) view.findViewById(R.id.text);

        // words of the first user are shown in white, the other user's in black
        addWords(container, !right);

        imageFile = new File(item.getImagePath());

        RequestCreator rq = Picasso.get().load(imageFile);
        rq.placeholder(R.drawable.default_profile_pic);
        rq.into(characterImage);

        return view;
    }
}
