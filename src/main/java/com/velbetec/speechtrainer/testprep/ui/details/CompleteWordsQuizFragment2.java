/*
 * Builds a fill-in-the-blank quiz screen from a serialized template. Each template word becomes a
 * TextView in a flow layout. Tapping an unanswered placeholder opens a sliding drawer of letter
 * choices, and picking one stores it as that word's user answer and shows it underlined in the
 * accent colour. onCreateView unpacks the arguments, binds views and reads sizes and colour from
 * resources, then loads the image and builds the words, since word views need textSize and
 * letterColor. selectedView is shared by the word, letter and close handlers so a highlight can be
 * cleared when another blank is chosen or the drawer closes.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.sp_new_client.ui.views.FlowLayout;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.media.AnswerListener;
import com.velbetec.speechtrainer.unit.v4.pojos.Media;
import com.velbetec.speechtrainer.unit.v4.pojos.Template;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;

import java.util.ArrayList;
import java.util.List;

public class CompleteWordsQuizFragment2 extends Fragment {

	private ArrayList<Media> mediaList;

	private Activity activity;
	private Template template;
	private List<TemplateWord> words;

	private FlowLayout questionLayout;
	private FlowLayout answersLayout;
	private ImageView quizImageView;

	private Button closeAnswersButton;

	/**
	 * The placeholder view tapped last, or null before any tap. Its tag holds its TemplateWord,
	 * which resetSelection reads.
	 */
	private View selectedView;

	/**
	 * These paddings and the text size are integer resources read in onCreateView. textSize is
	 * applied in sp units.
	 */
	private int wordsPadding;
	private int quizPadding;
	private int textSize;

	private int answerPadding;

	private AnswerListener listener;
	private String storagePath;

	private SlidingDrawer slidingDrawer;

	private int letterColor;

	private View rootView;

	/**
	 * Checks cases in order. A word that already has an answer shows that answer underlined in
	 * letterColor and gets no click handler. An unanswered placeholder shows its complete word
	 * underlined in white and is clickable. Any other word is plain white text. Every view is
	 * tagged with its word.
	 */
	private TextView createWordView(final TemplateWord word) {

		TextView wordTextView = new TextView(activity);

		wordTextView.setTextColor(Color.WHITE);
		wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		if (word.hasAnswer()) {
			SpannableString string = new SpannableString(word.getUserAnswer());
			string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
			wordTextView.setText(string);
			wordTextView.setTextColor(letterColor);

		} else if (word.isPlaceHolder()) {

			final String answer = word.getCompleteWord();

			SpannableString der = new SpannableString(answer);
			der.setSpan(new UnderlineSpan(), 0, der.length(), 0);
			wordTextView.setText(der);

			wordTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					rootView.invalidate();
					questionLayout.invalidate();
					// Restores the previously tapped blank before selectedView is replaced;
					// otherwise it would keep the accent colour though it is no longer selected.
					if (selectedView != null)
						resetSelection();
					
					selectedView = v;
					answersLayout.removeAllViews();

					showLetterChoices(word, v);

					((TextView) v).setTextColor(letterColor);

					// The drawer is made visible before opening, so it must be shown here even if
					// the layout starts it hidden.
					slidingDrawer.setVisibility(View.VISIBLE);
					slidingDrawer.open();

					// The listener is optional, so a fragment with no listener set still lets the
					// user answer.
					if (listener != null) {
						listener.onWordSelected(rootView, word, word.getId());
					}
				}

			});
		} else {
			wordTextView.setText(word.getText());
		}
		wordTextView.setTag(word);

		return wordTextView;
	}

	/**
	 * Pads the letter with one space on each side, so "a" shows as " a ". The click handler reads
	 * the answer word back from the view's tag and stores the letter as its user answer. It then
	 * copies the letter into the word view. The word view keeps its own click handler, so the
	 * blank can be chosen again and answered differently.
	 */
	private TextView createLetterView(final String letter, final View wordView,
			TemplateWord answerWord) {
		TextView letterView = new TextView(activity);
		letterView.setText(String.format(" %s ", letter));
		letterView.setBackgroundResource(R.drawable.letter);
		letterView.setTextColor(Color.WHITE);
		letterView.setTag(answerWord);
		letterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		letterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((TemplateWord) v.getTag()).setUserAnswer(letter);

				SpannableString string = new SpannableString(letter);
				string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
				((TextView) wordView).setTextColor(letterColor);
				((TextView) wordView).setText(string);
				slidingDrawer.close();
				rootView.invalidate();
			}
		});

		return letterView;
	}

	/**
	 * The keys "quiz", "media" and "storage_path" must match the ones onCreateView reads back.
	 */
	public static final CompleteWordsQuizFragment2 newInstance(
			Template template, ArrayList<Media> mediaList, String storagePath) {
		CompleteWordsQuizFragment2 qf = new CompleteWordsQuizFragment2();
		Bundle bdl = new Bundle();
		bdl.putSerializable("quiz", template);
		bdl.putSerializable("media", mediaList);
		bdl.putString("storage_path", storagePath);

		qf.setArguments(bdl);
		return qf;
	}

	/**
	 * Clears the drawer first, so a choice list never mixes letters from two words. Adds one
	 * letter view per possible answer, with answerPadding as left and right margins.
	 */
	private void showLetterChoices(TemplateWord answerWord, View wordView) {
		answersLayout.removeAllViews();

		for (final String letter : answerWord.getPossibleAnswers()) {

			TextView letterView = createLetterView(letter, wordView, answerWord);
			FlowLayout.LayoutParams answerLp = new FlowLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			answerLp.setMargins(answerPadding, 0, answerPadding, 0);

			answersLayout.addView(letterView, answerLp);
		}
	}

	/**
	 * Adds words in template order, so the sentence reads as the template lists it. Each word gets
	 * quizPadding on its left and right, and the whole layout gets wordsPadding on every side.
	 */
	private void populateWords() {
		for (TemplateWord word : words) {
			TextView wordView = createWordView(word);
			FlowLayout.LayoutParams wordlp = new FlowLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			wordlp.setMargins(quizPadding, 0, quizPadding, 0);
			questionLayout.addView(wordView, wordlp);
			questionLayout.invalidate();
		}

		questionLayout.setPadding(wordsPadding, wordsPadding, wordsPadding,
				wordsPadding);

		questionLayout.invalidate();
	}

	/**
	 * Only an unanswered word goes back to white. An answered one keeps letterColor so the user
	 * still sees it is filled.
	 */
	private void resetSelection() {
		TemplateWord ans = (TemplateWord) selectedView.getTag();

		if (ans != null && !ans.hasAnswer()) {
			((TextView) selectedView).setTextColor(Color.WHITE);
		}
	}

	/**
	 * Only the first media item is used, and only when it is an image. Otherwise the image view
	 * keeps its layout visibility.
	 */
	private void loadImage() {
		if (mediaList != null) {
			Media m = mediaList.get(0);

			if (m.isImage()) {

				quizImageView.setVisibility(View.VISIBLE);
				// Plain concatenation with no separator added: "/files/" + "pic.png" gives
				// "/files/pic.png".
				String imagePath = storagePath + m.getSource();

				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				quizImageView.setImageBitmap(bitmap);

				quizImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				quizImageView.invalidate();

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		rootView = inflater.inflate(
				R.layout.complete_words_quiz_fragment_layout, container, false);
		// Read back with the same keys newInstance wrote. words is the template's own list, so
		// answers set later are visible through getWords.
		template = (Template) getArguments().getSerializable("quiz");
		mediaList = (ArrayList<Media>) getArguments().getSerializable("media");
		storagePath = getArguments().getString("storage_path");

		words = template.getWords();

		quizImageView = (ImageView) rootView.findViewById(R.id.quiz_image_view);
		questionLayout = (FlowLayout) rootView
				.findViewById(R.id.question_text);
		slidingDrawer = (SlidingDrawer) rootView
				.findViewById(R.id.sliding_drawer);
		answersLayout = (FlowLayout) rootView.findViewById(R.id.answers_layout);
		closeAnswersButton = (Button) rootView
				.findViewById(R.id.close_answers_button);
		// Closing the drawer clears the selection highlight but keeps any answers already chosen.
		closeAnswersButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rootView.invalidate();
				questionLayout.invalidate();
				if (selectedView != null) {
					resetSelection();
				}
				
				slidingDrawer.close();

			}
		});

		// All four values must be read before populateWords, because the word and letter views use
		// them as they are built.
		wordsPadding = activity.getResources().getInteger(
				R.integer.words_view_padding);

		quizPadding = activity.getResources().getInteger(
				R.integer.quiz_view_padding);

		answerPadding = activity.getResources().getInteger(
				R.integer.answer_padding);

		textSize = activity.getResources()
				.getInteger(R.integer.quiz_answer_size);

		letterColor = activity.getResources().getColor(
				R.color.complete_letter_color);

		loadImage();
		populateWords();
		return rootView;
	}

	/**
	 * A null listener simply turns off word-selection callbacks.
	 */
	public void setListener(AnswerListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the template's word list, including the user answers set by letter taps.
	 */
	public ArrayList<TemplateWord> getWords() {
		return (ArrayList<TemplateWord>) words;
	}
}
