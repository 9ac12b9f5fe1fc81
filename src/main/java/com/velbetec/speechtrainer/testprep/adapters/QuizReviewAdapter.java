/*
 * Lists reviewed quiz questions, one row per QuestionAnswerHolder, numbered from 1 by position.
 * Each row shows the question and its correct answer. The user's answer area is hidden when the
 * answer was right and shows the user's text when it was wrong. When the question was not
 * answered, it shows the skipped string.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;
import sdk.common.util.Logger;

import java.util.ArrayList;

public class QuizReviewAdapter extends BaseAdapter{

    private static final String TAG = QuestionTextReviewAdapter.class.getSimpleName();

    private Context context;

    private ArrayList<QuestionAnswerHolder> holders = null;

    private LayoutInflater inflater;

    public QuizReviewAdapter(Context context, ArrayList<QuestionAnswerHolder> holders) {
        this.context = context;
        this.holders = holders;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return holders.size();
    }

    @Override
    public Object getItem(int position) {
        return holders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QuestionAnswerHolder holder = holders.get(position);
        // A new row is inflated per call, so visibility set for one position never carries into
        // another.
        View view = inflater.inflate(R.layout.listen_quiz_review_item_text_layout, parent, false);

        CustomTextView questionTextView = (CustomTextView) view.findViewById(R.id.question_text);
        LinearLayout userAnswerHolder = (LinearLayout) view.findViewById(R.id.user_answer);
        TextView userAnswerTextView = (TextView) view.findViewById(R.id.user_answer_text);
        TextView correctAnswerTextView = (TextView) view.findViewById(R.id.correct_answer_text);
        TextView questionNumber = (TextView) view.findViewById(R.id.question_number);

        // A null holder leaves the row exactly as inflated, with no number or text set.
        if(holder != null) {
            // Numbering is one-based, so position 0 shows as "1".
            questionNumber.setText(String.valueOf(position+1));
            QuizElement.Answer userAnswer = holder.getUserAnswer();
            QuizElement.Answer correctAnswer = holder.getCorrectAnswer();

            String correctAnswerText = holder.getCorrectAnswerText();
            String userAnswerText = holder.getUserAnswerText();

            boolean isQuestionAnswered = holder.isQuestionAnswered();
            boolean isCorrect = holder.isUserCorrect();

            questionTextView.setText(holder.getQuestionText());
            correctAnswerTextView.setText(correctAnswerText);


            if(isQuestionAnswered) {
                if (isCorrect) {
                    userAnswerHolder.setVisibility(View.GONE);
                    Logger.debug(TAG, "question in position %d CORRECT",position);
                } else {
                    // The answer area's visibility is not changed here, so a wrong answer uses the
                    // inflated layout's visibility for user_answer.
                    userAnswerTextView.setText(userAnswerText);
                    Logger.debug(TAG,"question in position %d answered the WRONG \ncorrect - %s\n user anserwered - %s\nUser answer %d\nCorrect answer %d",position, correctAnswerText, userAnswerText, userAnswer.hashCode(), correctAnswer.hashCode());
                }
            } else {
                // Set visible explicitly, so a skipped question always shows the skipped label.
                userAnswerHolder.setVisibility(View.VISIBLE);
                userAnswerTextView.setText(context.getString(R.string.skipped));
                Logger.debug(TAG,"question in position %d wasn't answered the correct answer is %s", position,
                        correctAnswerText);
            }
        }
        return view;
    }
}
