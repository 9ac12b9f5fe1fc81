/*
 * Shows the result of a finished quiz, animates it, stores it, and offers to retake the quiz or
 * review the answers. onCreate reads the score, referer, task id, duration and last-in-unit flag
 * from the intent. It then builds the views and the gradient that showScoreBand applies, starts
 * the ring and score animations, and saves the result last. saveResult also loads the answer list
 * that the review button passes on, chosen by quiz type. Both animations post a step every 40 ms
 * on their handlers; onPause halts the ring and onResume continues it.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomButton;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.ConversationItem;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.v4.pojos.TemplateWord;

import sdk.common.util.Logger;

import app.flow.FlowEngine;

import java.util.ArrayList;

public class K12QuizDoneUiActivity extends SpUiActivityBase
{
	private final static String TAG = K12QuizDoneUiActivity.class.getSimpleName();
	public static final int quizDoneRequestCode = SpUiActivityBase.nextRequestCode();
	private ImageView scoreImage;
	private CustomButton restartButton;
	private ArrayList<TemplateWord> quizWords;
	private ArrayList<ConversationItem> conversationItems;
	private ImageView microphoneImage;

	@Override
	protected int getLayoutId()
	{
		return R.layout.quiz_done_layout;
	}


	@Override
	protected String getLogTag()
	{
		return TAG;
	}

	@Override
	protected int getRequestCode()
	{
		return quizDoneRequestCode;
	}


	private QuizReviewType quizType;
	/**
	 * Retakes the quiz by loading the screen class whose name came in the intent. If that name is
	 * null or empty, nothing happens. If lookup or launch throws, the exception is dropped and
	 * this screen stays open. finish runs only after a successful start.
	 */
	private View.OnClickListener continueListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (!TextUtils.isEmpty(quizActivityClass))
			{
				try
				{
					Class<?> activityClass = Class.forName(quizActivityClass);
					FlowEngine.getInstance().newLauncher(activityClass).start(K12QuizDoneUiActivity.this);
					finish();
				} catch (Exception e)
				{}
			}
		}
	};

	private ArrayList<QuestionAnswerHolder> questionAnswers;
	private CustomButton reviewButton;

	private View.OnClickListener reviewListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The referer goes along under the same key this screen read it from. The list is
			// stored under a key that matches the quiz type: words for Write, dialog items for
			// WriteDialog, and question answers for every other type.
			FlowEngine.FlowLauncher launcher = FlowEngine.getInstance().newLauncher(K12QuizReviewUiActivity.class);
			launcher.storeInt("quiz_referer", referer);
			ArrayList collection = null;
			String key = null;
			switch (quizType)
			{
			case Write:
				collection = quizWords;
				key = "quiz_words";
				break;

			case WriteDialog:
				collection = conversationItems;
				key = "dialog_data";
				break;

			default:
				collection = questionAnswers;
				key = "question_answers_list";
				break;
			}

			launcher.putSerializable(key, collection);

			launcher.start(K12QuizDoneUiActivity.this);
			finish();
		}
	};


	private ProgressDatabase progressStore;
	private double score;
	/**
	 * Their run method is called directly, so the first step runs on the calling thread. They stay
	 * non-null afterwards, which keeps each animation from starting twice.
	 */
	private Thread ringThread;
	private Thread scoreThread;
	/**
	 * Rises by 4 per step and ends at 96, above the 92 cap, which is how onResume tells a finished
	 * ring from a paused one.
	 */
	private int ringLevel = 0;
	/**
	 * Created during construction, so it posts steps to the thread that built the activity.
	 */
	private Handler ringHandler = new Handler();
	/**
	 * Rises by 5 per step, so it can pass the real score before the final text shows the exact
	 * value.
	 */
	private int displayedScore = 0;
	private Handler scoreHandler = new Handler();
	private Shader scoreShader;
	/**
	 * Quiz type value from the intent; it becomes quizType and is passed on to the review screen.
	 */
	private int referer;
	private int taskId;
	private double quizDuration;
	private CustomTextView scoreText;
	private String quizActivityClass;
	private boolean lastInUnit;

	private void saveResult()
	{
		// Each case picks the activity type the score is saved under and reads the list the review
		// button will pass on; a type not listed leaves activityType null.
		progressStore = ((K12TrainerApplication)getApplication()).checkVersionUpgrade();
		ActivityType activityType = null;
		switch (quizType)
		{
		case Write:
			activityType = ActivityType.write;
			quizWords = (ArrayList<TemplateWord>)getIntent().getExtras().getSerializable("quiz_words");
			break;

		case WriteDialog:
			activityType = ActivityType.write;
			conversationItems = (ArrayList<ConversationItem>)getIntent().getExtras().getSerializable("dialog_data");
			break;

		case ListenText:
			activityType = ActivityType.listen;
			questionAnswers = (ArrayList<QuestionAnswerHolder>)getIntent().getExtras().getSerializable("question_answers_list");
			break;

		case ReadText:
			activityType = ActivityType.read;
			questionAnswers = (ArrayList<QuestionAnswerHolder>)getIntent().getExtras().getSerializable("question_answers_list");
			break;

		case Speak:
			activityType = ActivityType.speak;
			questionAnswers = (ArrayList<QuestionAnswerHolder>)getIntent().getExtras().getSerializable("question_answers_list");
			break;

		case WriteText:
		case WriteImage:
		case Letters:
			activityType = ActivityType.write;
			questionAnswers = (ArrayList<QuestionAnswerHolder>)getIntent().getExtras().getSerializable("question_answers_list");
			break;

		case ListenImage:
			activityType = ActivityType.listen;
			questionAnswers = (ArrayList<QuestionAnswerHolder>)getIntent().getExtras().getSerializable("question_answers_list");
			break;
		default:break;
		}

		long categoryId = getCategory().getId();
		long unitId = getTaskUnit().unit.id;

		// The task score is saved before the unit average is read for the last task of a unit.
		progressStore.saveQuizScore(categoryId, unitId, taskId, activityType, quizDuration, (float)score, 0, 0);
		if(lastInUnit){
			float totalScore = progressStore.getAverageScore(categoryId, unitId);
			// The unit average is saved under this quiz's activity type.
			progressStore.saveScore(categoryId, unitId, activityType, totalScore);
		}
	}


	private void setupButtons()
	{
		restartButton.setOnClickListener(continueListener);

		reviewButton.setOnClickListener(reviewListener);

		findViewById(R.id.next);
		int color1 = Color.parseColor(getString(R.string.quiz_done_textview_score_color_start));
		int color2 = Color.parseColor(getString(R.string.quiz_done_textview_score_color_end));
		int[] colors = {color1, color2};
		float[] positions = {0, 1};
		// Vertical gradient from y 0 to y 270 pixels between two colours parsed from resource
		// strings; CLAMP keeps the end colours beyond that range. showScoreBand puts it on the
		// score text paint, so this must run first.
		scoreShader = new LinearGradient(0, 0, 0, 270, colors, positions, Shader.TileMode.CLAMP);
	}


	private void findViews()
	{
		scoreImage = (ImageView)findViewById(R.id.quiz_score);
		microphoneImage = (ImageView)findViewById(R.id.quiz_score_microphone_image);
		scoreText = (CustomTextView)findViewById(R.id.user_score_textview);
		CustomButton nextButton = (CustomButton)findViewById(R.id.quiz_btn_next);
		restartButton = (CustomButton)findViewById(R.id.restart);
		reviewButton = (CustomButton)findViewById(R.id.review);
	}


	protected void showScoreBand()
	{
		scoreText.getPaint().setShader(scoreShader);

		// Example: 45 gets the low image and the bad-job sound, 75 the ok image and 92 the great
		// image; both upper bands play the same good-job sound.
		if (score < 60.0f)
		{
			microphoneImage.setImageResource(R.drawable.microphone_low_score);
			playSoundOnce(R.raw.quiz_bad_job);
		} else if (score < 80.0f)
		{
			microphoneImage.setImageResource(R.drawable.microphone_ok_score);
			playSoundOnce(R.raw.quiz_good_job);
		} else
		{
			microphoneImage.setImageResource(R.drawable.microphone_great_score);
			playSoundOnce(R.raw.quiz_good_job);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Defaults apply when an extra is absent: 0 for the score and -45612 for the task id and
		// duration.
		score = getIntent().getExtras().getDouble("quiz_score", 0.0f);
		referer = getIntent().getExtras().getInt("quiz_referer");
		// The referer also sets the quiz type, which drives both saveResult and the review list.
		quizType = QuizReviewType.getTypeByValue(referer);
		quizActivityClass = getIntent().getExtras().getString("quiz_activity_class");
		taskId = getIntent().getExtras().getInt("task_id", -45612);
		lastInUnit = getIntent().getBooleanExtra("last_in_unit", false);
		getIntent().getExtras().getInt("node_id", -45612);
		quizDuration = getIntent().getExtras().getDouble("quiz_duration", -45612.0);
		FlowEngine.getInstance().bindStageButtons(this);
		findViews();
		setupButtons();
		showScoreBand();
		startRingAnimation();
		startScoreAnimation();
		// Runs after the animations start; the lists it reads are needed only when the review
		// button is pressed.
		saveResult();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops pending ring steps but keeps ringLevel, so onResume can continue from it.
		stopRingAnimation();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Continues an unfinished ring animation when the screen returns to the foreground.
		if (ringThread != null && ringLevel <= 92)
		{
			// Removing first keeps a second chain of steps from running beside one already posted.
			ringHandler.removeCallbacks(ringAnimator);
			ringHandler.post(ringAnimator);
		}
	}

	// Fills the score ring step by step, then shows the microphone
	Runnable ringAnimator = new Runnable()
	{
		@Override
		public void run()
		{
			// The levels go 4, 8 … 92, which is 23 steps at 40 ms, about 0.9 s; the next step
			// reaches 96 and takes the else branch.
			ringLevel += 4;
			if (ringLevel <= 92)
			{
				scoreImage.getDrawable().setLevel(ringLevel);
				ringHandler.postDelayed(ringAnimator, 40);
			} else
			{
				scoreImage.getDrawable().setLevel(92);
				microphoneImage.setVisibility(View.VISIBLE);
				stopRingAnimation();
			}
		}
	};

	// Counts the shown score up to the final score
	Runnable scoreAnimator = new Runnable()
	{
		@Override
		public void run()
		{
			// Example with score 73: the text counts 5%, 10% … 75%; then 75 is not below 73, so
			// 73% is shown and the steps end. A fractional score is cut to its whole part, so 73.9
			// shows 73%, and 0 shows 0% at once.
			if (displayedScore < score)
			{
				displayedScore = displayedScore + 5;
				scoreText.setText(String.valueOf(displayedScore) + "%");
				scoreHandler.postDelayed(scoreAnimator, 40);
			} else
			{
				scoreText.setText(String.valueOf((int)score) + "%");
				stopScoreAnimation();
			}
		}
	};


	private void startRingAnimation()
	{
		if (ringThread == null)
		{
			ringThread = new Thread(ringAnimator);
			ringThread.run();
		}
	}


	private void startScoreAnimation()
	{
		if (scoreThread == null)
		{
			scoreThread = new Thread(scoreAnimator);
			scoreThread.run();
		}
	}


	private void stopRingAnimation()
	{
		if (ringThread != null)
		{
			try
			{
				ringThread.join();
				ringThread.interrupt();
			} catch (InterruptedException e)
			{} catch (Exception e)
			{
				Logger.log(TAG, "Thread %s failed to stop", ringThread.getName());
			}
		}

		// Cancels any posted ring step; this runs whether or not ringThread is set.
		ringHandler.removeCallbacks(ringAnimator);
	}


	private void stopScoreAnimation()
	{
		if (scoreThread != null)
		{
			try
			{
				scoreThread.join();
				scoreThread.interrupt();
			} catch (InterruptedException e)
			{} catch (Exception e)
			{
				Logger.log(TAG, "Thread %s failed to stop", scoreThread.getName());
			}
		}

		scoreHandler.removeCallbacks(scoreThread);
	}
}
