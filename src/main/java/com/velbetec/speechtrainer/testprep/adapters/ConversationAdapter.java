/*
 * Shows each conversation item as a chat row: its template words are laid out in a FlowLayout next
 * to a character picture loaded from a local file. Placeholder words and answered words can be
 * tapped. A tap fills the shared flowLayout inside the sliding drawer with one letter button per
 * possible answer and opens the drawer. Tapping a letter stores it as the word's user answer,
 * redraws the tapped word and the list, and closes the drawer. getView must set the words field
 * before addWords reads it, and every row shares one drawer and one answer layout.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp_new_client.ui.views.FlowLayout;
import com.velbetec.speechtrainer.sp_new_client.ui.views.FlowLayout.LayoutParams;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.ConversationItem;
import com.velbetec.speechtrainer.testprep.media.AnswerListener;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

    /**
     * Backing list. A position indexes straight into it, so getCount, getItem and getView all
     * follow its current size and order.
     */
    private ArrayList<ConversationItem> items = null;

    private Context context;

    private LayoutInflater inflater;

    private int viewPadding;
    private int wordPadding;
    private int answerViewPadding;
    private int answerTextSize;

    /**
     * Words of the row being built. getView sets it just before addWords walks it, so it holds one
     * item's template at a time.
     */
    private List<TemplateWord> words;
    private SlidingDrawer drawer;

    /**
     * Shared answer area inside the drawer. Every word tap clears it and refills it for the tapped
     * word.
     */
    private FlowLayout flowLayout;

    private File imageFile;

    private ListView listView;

    private int correctColor;

    private AnswerListener listener;

    /**
     * Reads sizes and the answered-word color from resources once. The padding values go straight
     * into setMargins and setPadding, which take pixels, while answerTextSize is applied in sp.
     */
    public ConversationAdapter(Context context, ArrayList<ConversationItem> items, SlidingDrawer drawer, FlowLayout flowLayout, ListView listView,final AnswerListener listener) {
        this.items = items;
        this.drawer = drawer;
        this.flowLayout = flowLayout;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listView = listView;
        correctColor = context.getResources().getColor(R.color.complete_letter_color);
        this.listener = listener;
        viewPadding = context.getResources().getInteger(R.integer.view_padding);
        wordPadding = context.getResources().getInteger(R.integer.quiz_word_padding);
        answerTextSize = context.getResources().getInteger(R.integer.answer_text_size);
        answerViewPadding = context.getResources().getInteger(R.integer.answer_view_padding);
    }

    /**
     * Builds one word view, with asText choosing black text and otherwise white. An answered word
     * shows its underlined user answer in correctColor, which overrides the base color. An
     * unanswered placeholder shows its underlined complete word in the base color. Any other word
     * is plain text with no click handler. Both clickable cases share the same tap behaviour.
     */
    private TextView createWordView(final TemplateWord word, boolean asText) {
        final TextView textView = new TextView(context);
        int textColor;

        if (asText) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, answerTextSize);

        if (word.hasAnswer()) {
            SpannableString spanString = new SpannableString(word.getUserAnswer());
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            textView.setText(spanString);
            textView.setTextColor(correctColor);

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clearing first stops letter buttons from a previously tapped word piling up
                    // beside this word's options.
                    flowLayout.removeAllViews();
                    addPossibleAnswers(word, v);
                    ((TextView) v).setTextColor(correctColor);
                    // Visibility is set before open, so a drawer hidden in the layout appears when
                    // it opens.
                    drawer.setVisibility(View.VISIBLE);
                    drawer.open();
                    // The listener is optional. With null there is no callback, but the drawer
                    // still opens.
                    if (listener != null) {
                        listener.onWordSelected(v, word, word.getId());
                    }
                }
            });
        } else {
            if (word.isPlaceHolder()) {
                String completeWord = word.getCompleteWord();
                SpannableString spanString = new SpannableString(completeWord);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                textView.setText(spanString);

                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        flowLayout.removeAllViews();
                        addPossibleAnswers(word, v);
                        ((TextView) v).setTextColor(correctColor);
                        drawer.setVisibility(View.VISIBLE);
                        drawer.open();
                        if (listener != null) {
                            listener.onWordSelected(v, word, word.getId());
                        }
                    }
                });
            } else {
                textView.setText(word.getText());
            }
        }
        return textView;
    }

    /**
     * Builds one answer button, padding the letter with a space on each side, so "a" shows as " a
     * ". The word travels in the view tag. A tap writes the letter into that word as its user
     * answer, then underlines the letter in the tapped word view (targetView) in correctColor.
     */
    private TextView createLetterView(final String letter, final View targetView, final TemplateWord word) {
        TextView textView = new TextView(context);
        textView.setText(String.format(" %s ", letter));
        textView.setBackgroundResource(R.drawable.letter);
        textView.setTextColor(Color.WHITE);
        textView.setTag(word);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, answerTextSize);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((TemplateWord) v.getTag()).setUserAnswer(letter);
                SpannableString spanString = new SpannableString(letter);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                ((TextView) targetView).setTextColor(correctColor);
                ((TextView) targetView).setText(spanString);
                listView.postInvalidate();
                listView.invalidate();
                // Rebuilding the rows matters because getView recreates each word view from the
                // stored answer. With hasAnswer now true, the word is drawn from getUserAnswer, so
                // the choice survives later redraws.
                notifyDataSetChanged();
                drawer.close();
            }
        });
        return textView;
    }

    /**
     * Adds one view per entry in the words field, each with wordPadding margins left and right.
     * Then it pads the whole container by viewPadding on all four sides.
     */
    private void addWords(FlowLayout container, boolean asText) {
        for (TemplateWord word : words) {
            TextView textView = createWordView(word, asText);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(wordPadding, 0, wordPadding, 0);
            container.addView(textView, lp);
        }
        container.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
        container.invalidate();
    }

    /**
     * Adds one letter button per possible answer, in the order getPossibleAnswers returns them. An
     * empty list leaves the drawer's layout empty.
     */
    private void addPossibleAnswers(TemplateWord word, final View targetView) {
        for(String letter: word.getPossibleAnswers()) {
            TextView textView = createLetterView(letter, targetView, word);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(answerViewPadding, 0, answerViewPadding, 0);
            flowLayout.addView(textView, lp);
        }
    }

    public ArrayList<ConversationItem> getItems() {
        return items;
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
     * A new row is inflated on every call and convertView is not used, so no word views or
     * handlers carry over from another position.
     */
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final ConversationItem item = items.get(position);

        View view;

        words = item.getTemplate().getWords();

        // isFirstUser selects the left-hand bubble layout with white word text. Other items get
        // the right-hand layout and black text.
        boolean right = item.isFirstUser();

        if (right) {
            view = inflater.inflate(R.layout.conversation_left_layout, null);
        } else {
            view = inflater.inflate(R.layout.conversation_right_layout, null);
        }

        ImageView characterImage = (ImageView) view.findViewById(R.id.character_image);
        FlowLayout container = (FlowLayout) view.findViewById(R.id.text);

        // words of the first user are shown in white, the other user's in black
        addWords(container, !right);

        // The image path is read as a local file, and Picasso shows default_profile_pic while it
        // loads.
        imageFile = new File(item.getImagePath());
        RequestCreator rq = Picasso.get().load(imageFile);
        rq.placeholder(R.drawable.default_profile_pic);
        rq.into(characterImage);

        return view;
    }
}
