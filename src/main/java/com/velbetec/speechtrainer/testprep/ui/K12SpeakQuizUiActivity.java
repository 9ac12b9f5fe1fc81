/*
 * Runs a timed spoken multiple-choice quiz: onCreate reads the quiz element for the task and node
 * ids in the intent, binds views and points currentQuestion at the first question. The start
 * button then builds chained dialog states for the whole quiz, creates the media player and the
 * DialogFlowManager session, and starts it. The overridden callbacks play each question's media
 * (startUnit), show the answer texts and start a 15 second countdown (runAll), animate the
 * microphone level (stop, release), and mark a spoken answer (runAfter) or a timeout
 * (cancelCallback, onTimeout). The fields questionIndex, currentQuestion, lastAnswerCorrect and
 * correctCount carry state between these callbacks, and runAfter and cancelCallback call
 * advanceQuestion only after marking. setMuted ends the quiz, either launching the quizDone flow
 * with the score and answers or finishing with a result flag.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.audio.AudioLevelMeter;
import com.velbetec.speechtrainer.dialog.DialogFlowManager;
import com.velbetec.speechtrainer.dialog.ExerciseController;
import com.velbetec.speechtrainer.dialog.MediaSource;
import com.velbetec.speechtrainer.dialog.StepListener;
import com.velbetec.speechtrainer.dialog.UiListener;
import com.velbetec.speechtrainer.recognition.DialogInput;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.login.unit.UnitFilterTaskFactory;
import com.velbetec.speechtrainer.media.AudioPlayer;
import com.velbetec.speechtrainer.media.MediaController;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.sp_new_client.ui.SpDialogFlowUiBase;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.testprep.entities.QuestionAnswerHolder;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Sentence;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.media.MediaType;
import com.velbetec.speechtrainer.unit.v4.pojos.Media;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import app.flow.FlowEngine;

import java.util.ArrayList;
import java.util.List;

public class K12SpeakQuizUiActivity extends SpDialogFlowUiBase {
	
	/**
	 * Allocated once when the class loads and returned from getRequestCode, so every instance of
	 * this screen reports the same request code.
	 */
	public static final int screenId = SpUiActivityBase.allocateRequestCode();
	
	/**
	 * Set by stop and cleared by release; the background thread in stop keeps polling the audio
	 * level while it is true.
	 */
	private boolean 					recording 			= false;
	private QuizElement					quizElement;
	/**
	 * Read once in readIntentExtras; it sizes the progress icons and is the divisor of the final
	 * score.
	 */
	private int							questionCount;
	/**
	 * Zero-based position of currentQuestion; advanceQuestion raises it by one, and
	 * showQuestionNumber uses it as the index of the matching progress icon.
	 */
	private int							questionIndex;
	private QuizElement.Question		currentQuestion;
	private Unit 						unitInfo;
	private DialogFlowManager			session 	= null;
	private MediaController				videoPlayer 		= null;
	private ArrayList<QuestionAnswerHolder> answerHolders;
	private ViewGroup 					questionContainer;
	private TextView 					questionNumberView;
	private int 						quizBackgroundWidth;
	private int 						questionNumberWidth;
	private LinearLayout				taskPreviewScreen;
	private Button						startQuizButton;
	private QuizReviewType 				referer 			= QuizReviewType.Speak;
	private double 						quizScore;
	/**
	 * Incremented only in runAfter for a correct spoken answer; setMuted turns it into a
	 * percentage.
	 */
	private double 						correctCount;
	private boolean 					firstQuestion;
	//A flag to indicate if the last answer was correct or not
	private boolean 					lastAnswerCorrect;
	
	private TextView					sentenceIndicator1;
	private TextView					sentenceIndicator2;
	private RelativeLayout 				userSentenceContainer;
	private ImageView 					timerView;
	
	private Handler 					timerHandler;
	private boolean 					timerRunning;
	private boolean 					timerEnabled;
	private boolean						timerVisible;
	private int							questionTimeLimit;
	/**
	 * Counts down from questionTimeLimit once per tick of countdownTask; a value below zero means
	 * the time is up.
	 */
	private int 						secondsLeft;
	
	private String						trackingId;
	private double						quizDuration;
	private int							nodeId;
	private int							taskId;
	
	/**
	 * Ticks once a second while posted to timerHandler, filling the timer image and calling
	 * onTimeout when secondsLeft drops below zero. With a 15 second limit the first tick leaves 14
	 * and sets level (1/15*24)+1 = 2, the tick at 0 sets 25, and the next tick resets secondsLeft
	 * to 15 and calls onTimeout without reposting, so a countdown lasts about 16 seconds.
	 */
	final Runnable countdownTask = new Runnable() {
		public void run(){
			if (timerEnabled || timerVisible){
				secondsLeft--;
				
				if (secondsLeft < 0) {
					secondsLeft = questionTimeLimit;
					onTimeout();
				} else {
					Logger.verbose("SP_ST K12SpeakQuizUiActivity", "seconds left for question: "+secondsLeft);
				
					//Fill the timer by the elapsed part of the time limit
		            timerView.getDrawable().setLevel((int)(((double)(questionTimeLimit - secondsLeft) / (double)questionTimeLimit) * 24) + 1);
					
					timerHandler.postDelayed(this, 1000);
				}
           }
       }
   };
	
   private ImageView 					speakAnimation = null;
   
   /**
    * runAll writes option i into entry i, so a question can show at most two options.
    */
   private TextView[]					userSentenceViews = null;
	
	@Override
	protected int getRequestCode() {
		return screenId;
	}

	@Override
	protected int getLayoutId() {
		return com.velbetec.speechtrainer.testprep.R.layout.speaking_quiz_layout;
	}
	
	@Override
	protected String getLogTag() {
		return "SP_ST K12SpeakQuizUiActivity";
	}
	
	/**
	 * The start button stores the result in session before calling startSpeaking.
	 */
	protected DialogFlowManager createDialogFlowManager() {
		return new UnitFilterTaskFactory(this, getUnit().unit.id);
	}

	//Get an instance of video player
	protected MediaController createVideoPlayer() {
	 	 // Created on each start click; startUnit plays each question's media through it, release
	 	 // pauses it and onDestroy releases it.
	 	 VideoView video = (VideoView) findViewById( com.velbetec.speechtrainer.testprep.R.id.video_view );
		 MediaController player= new AudioPlayer(video);
	     return player;
	}

	/**
	 * Drops the handler as well as the pending tick. Because timerHandler is only created in
	 * initState and startTimer needs it non-null, no countdown can start again in this instance
	 * after onPause or setMuted call this.
	 */
	public void cancelTimer() {
		if (timerHandler != null) {
			timerHandler.removeCallbacks(countdownTask);
			timerHandler = null;
			timerRunning = false;
		}
	}
	
	protected void layoutProgressIcons(){
		questionContainer.removeAllViews();
		
		// Spaces the icons evenly over the background width: a width of 600 with 5 questions gives
		// a gap of 100, placing icon i at left margin (i+1)*100, from 100 to 500. Adding at index
		// i keeps child i matched to question index i for updateProgressIcon and
		// showQuestionNumber.
		int imageMargin = quizBackgroundWidth / (questionCount + 1);
		for (int i = 0; i < questionCount; i++){
			ImageView img = new ImageView(this);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.WRAP_CONTENT,
	                FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins((i+1)*imageMargin,0,0,0);
			lp.gravity = Gravity.CENTER_VERTICAL;
	
	        img.setImageResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_progress_ic_answer_unmarked);
			img.setLayoutParams(lp);
			questionContainer.addView(img, i);
		}
	}
	
	/**
	 * Uses the same getQuestion lookup that buildQuestionState uses to find the following
	 * question, and moves questionIndex in step so it stays the icon index of currentQuestion.
	 */
	protected void advanceQuestion() {
		if (currentQuestion == null) {
			questionIndex = 0;
			currentQuestion = quizElement.getQuestion(0);
		} else {
			questionIndex++;
			currentQuestion = quizElement.getQuestion(currentQuestion.getId());
		}
	}
	
	/**
	 * Clears the previous answers first; with no session, as after onPause, nothing is started.
	 */
	protected void startSpeaking() {
		resetSentenceViews();
		
		if (session != null) {  
			TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionStarted, trackingId, null);
			session.start();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// readIntentExtras must come before bindViews, which reads the timer flags it sets;
		// advanceQuestion then sets currentQuestion to the first question so the start button can
		// build the states from it.
		readIntentExtras();
		bindViews();
		initState();
		advanceQuestion();
	}

	private void initState() {
		timerHandler = new Handler();
		
		unitInfo = getUnit().unit;
		this.trackingId = String.valueOf(unitInfo.id);
		
		answerHolders = new ArrayList<QuestionAnswerHolder>();
		firstQuestion = true;
		timerRunning = false;
		lastAnswerCorrect = false;		
	}
	
	/**
	 * A negative index, as for the first question, or one without a child icon is ignored.
	 */
	private void updateProgressIcon(int index) {
		if (index >= 0) {
			ImageView img = (ImageView) questionContainer.getChildAt(index);
			if (img != null) {
				img.setImageResource(this.lastAnswerCorrect ? com.velbetec.speechtrainer.testprep.R.drawable.quiz_progress_ic_answer_right
	        			                                    : com.velbetec.speechtrainer.testprep.R.drawable.quiz_progress_ic_answer_wrong);
			}
		}
	}

	private void readIntentExtras() {
		taskId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
		nodeId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
		getIntent().getBooleanExtra("last_in_unit", false);
		
		// The quiz is looked up in the unit by task id and element id, and init runs before the
		// questions are counted.
		quizElement = (QuizElement) ((TaskUnit)getUnit()).getActivityTask(taskId).getElement(nodeId);
		quizElement.init();
		
		questionCount = quizElement.getQuizQuestions().size();
		
		// The timer starts as visible only, with a 15 second limit; startTimer sets the same
		// values again on each start.
		timerEnabled = false;
		timerVisible = true;
		questionTimeLimit = 15;
		secondsLeft = questionTimeLimit;
	}

	private void bindViews() {
		userSentenceContainer = (RelativeLayout) findViewById( com.velbetec.speechtrainer.testprep.R.id.user_sentence_container );
		taskPreviewScreen = (LinearLayout) findViewById( com.velbetec.speechtrainer.testprep.R.id.task_preview_screen );
		speakAnimation = (ImageView) findViewById( com.velbetec.speechtrainer.testprep.R.id.speak_animation );
		userSentenceViews = new TextView[] {
				(TextView) findViewById( com.velbetec.speechtrainer.testprep.R.id.user_sentence_1 ),
				(TextView) findViewById( com.velbetec.speechtrainer.testprep.R.id.user_sentence_2 )
		};
		startQuizButton = (Button) findViewById(com.velbetec.speechtrainer.testprep.R.id.start_quiz_button);
		startQuizButton.setOnClickListener(startClickListener);
		
		questionContainer = (ViewGroup)findViewById(com.velbetec.speechtrainer.testprep.R.id.quiz_question_container);
		questionNumberView = (TextView) findViewById( com.velbetec.speechtrainer.testprep.R.id.question_number);
		timerView = (ImageView) findViewById( com.velbetec.speechtrainer.testprep.R.id.quiz_timer );
		// Aligning the timer image to all four edges of the question number view places it over
		// the number, so it follows the number when showQuestionNumber changes its margins.
		if (timerVisible) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timerView.getLayoutParams();
			 	lp.addRule(RelativeLayout.ALIGN_LEFT, questionNumberView.getId());
	        	lp.addRule(RelativeLayout.ALIGN_RIGHT, questionNumberView.getId());
	        	lp.addRule(RelativeLayout.ALIGN_TOP, questionNumberView.getId());
	        	lp.addRule(RelativeLayout.ALIGN_BOTTOM, questionNumberView.getId());
	        	lp.setMargins(0, 0, 0, 0);
	        	timerView.setLayoutParams(lp);
		}
		// With the values set in readIntentExtras this branch is not taken and the timer stays
		// shown.
		if (!timerEnabled && !timerVisible){
			timerView.setVisibility(View.INVISIBLE);
		}
		
		sentenceIndicator1 = (TextView)findViewById(com.velbetec.speechtrainer.testprep.R.id.user_sentence_1_indicator);
		sentenceIndicator2 = (TextView)findViewById(com.velbetec.speechtrainer.testprep.R.id.user_sentence_2_indicator);
	}

	/**
	 * The player is null here if the start button was never pressed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (this.videoPlayer != null) {
			this.videoPlayer.release();
			this.videoPlayer = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		cancelTimer();
		
		// The field is cleared before cancelling, so the delayed skipStep in onTimeout and
		// startSpeaking skip it afterwards; cancelFlow runs on a new thread, not on the UI thread.
		if (session != null) {
			final DialogFlowManager f = session;
			session = null;
			new Thread(){
				@Override
				public void run() {super.run(); f.cancelFlow();}
			}.start();
		}
		
		// Matches the startAudioInput call in the start button handler.
		TrainerApplication.stopAudioInput();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private final Runnable squareCallback = new Runnable() {

		@Override
		public void run() {
			playSound(com.velbetec.speechtrainer.testprep.R.raw.speak_now, true);			
		}
		
	};
	
	/**
	 * Hides and empties both answer views, sets the speaking animation to its idle level 1 and
	 * restores the indicator backgrounds that runAfter, cancelCallback and onTimeout replace with
	 * right or wrong marks.
	 */
	private void resetSentenceViews() {
		userSentenceContainer.setVisibility(View.INVISIBLE);
		for (TextView view : userSentenceViews) {
			view.setText("");
		}
		speakAnimation.getDrawable().setLevel(1);
		
		//Reset backgrounds
		sentenceIndicator1.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_answer_number_ic_selected_a);
		sentenceIndicator2.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_answer_number_ic_selected_b);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && questionContainer.getChildCount() == 0) {
			// The container background must be a BitmapDrawable, or this cast fails. Sizes are
			// read once the window first has focus, and the icons are built only then, so later
			// focus changes keep their marks.
			this.quizBackgroundWidth  = ((BitmapDrawable)questionContainer.getBackground()).getBitmap().getWidth();
			questionNumberWidth = this.findViewById( com.velbetec.speechtrainer.testprep.R.id.question_number ).getBackground().getIntrinsicWidth();
			
			layoutProgressIcons();
		}
		
	  super.onWindowFocusChanged(hasFocus);
	}
	
	
	private View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			taskPreviewScreen.setVisibility(View.GONE);
			TrainerApplication.startAudioInput();
			
			// currentQuestion is the first question here, so this builds the states of the whole
			// quiz and shuffles every question's answers once, at the click.
			DialogNodeDeviceSide state0 = buildQuestionState(currentQuestion);
			videoPlayer = createVideoPlayer();
			PlaybackHolder.current = new PlaybackHolder(getUnit());
			PlaybackHolder.currentNode  = state0;
			
			session = createDialogFlowManager();
			startSpeaking();
		}
	};
	
	@Override
	public ExerciseController.Outcome resolve(DialogInput input) {
		return ExerciseController.Outcome.SKIPPED;
	}
	
	//Builds the dialog state of a question, chained to the states of all following questions
	protected DialogNodeDeviceSide buildQuestionState(QuizElement.Question question) {
		// Recurses to the last question first, where getQuestion yields null and the chain ends;
		// every answer option of a question then points to the same next state, so any answer
		// leads to the next question. Recursion depth grows with the question count.
		QuizElement.Question nextQuestion = quizElement.getQuestion(question.getId());
		DialogNodeDeviceSide nextState = nextQuestion != null ? buildQuestionState(nextQuestion) : null;
		
		DialogNodeUserSide[] options = new DialogNodeUserSide[question.getAnswers().size()];
		// Shuffled before the options are built, so option i and getAnswers().get(i) are the same
		// answer; runAfter relies on this to map the answer index back to an answer.
		question.shuffleAnswers();
		for (int i = 0; i < question.getAnswers().size(); i++) {
			QuizElement.Answer answer = question.getAnswers().get(i);
			// Option ids are the question id times the one-based position: question 3 with two
			// answers gives ids 3 and 6.
			options[i] = new DialogNodeUserSide(question.getId() * (i + 1), answer.getTextId(), null, nextState);
		}
		
		// Each media slot holds the source of the first matching media item or null if there is
		// none; video, image and audio are picked by type, first and last by role.
		String video = question.getMediaByType(MediaType.VIDEO) != null 
				? question.getMediaByType(MediaType.VIDEO).getSource() : null;
		List<Media> firstMedia = question.getMediaByRole("first");
		String first = firstMedia != null && firstMedia.size() > 0 ? firstMedia.get(0).getSource() : null;
		List<Media> lastMedia = question.getMediaByRole("last");
		String last = lastMedia != null && lastMedia.size() > 0 ? lastMedia.get(0).getSource() : null;
		String image = question.getMediaByType(MediaType.IMAGE) != null 
				? question.getMediaByType(MediaType.IMAGE).getSource() : null;
		String audio = question.getMediaByType(MediaType.AUDIO) != null 
				? question.getMediaByType(MediaType.AUDIO).getSource() : null;
		
		MediaSource source = MediaSource.fromPaths(unitInfo.getBasePath(), video, first, last, image, audio);
		return new DialogNodeDeviceSide(source, options);
	}
	
	private void recordAnswer(boolean isTimeout){
		// For a non-timeout the user's answer is the first answer, or the second when the first is
		// the correct one, so answers [correct, wrong] give the wrong one; with a single answer
		// the correct one stays. On timeout a null answer is stored in both the holder and the
		// quiz result.
		QuizElement.Answer userAnswer = currentQuestion.getAnswers().get(0);
		QuizElement.Answer correctAnswer = currentQuestion.getCorrectAnswer();
		if (correctAnswer.equals(userAnswer) && 1 < currentQuestion.getAnswers().size()) {
			userAnswer = currentQuestion.getAnswers().get(1);
		}
	
		QuestionAnswerHolder answerHolder = new QuestionAnswerHolder(currentQuestion, unitInfo.id);
		if(!isTimeout){
			answerHolder.setUserAnswer(userAnswer);
			quizElement.addResult(currentQuestion.getId(), correctAnswer, userAnswer);
		} else {
			answerHolder.setUserAnswer(null);
			quizElement.addResult(currentQuestion.getId(), correctAnswer, null);
		}
		
		answerHolders.add(answerHolder);
	}
	
	private void showQuestionNumber(boolean updatePrevious){
		//Move the number to the current question's placeholder
		if (questionIndex >= 0 && questionIndex < questionCount){
			questionNumberView.setText(String.valueOf(currentQuestion.getId()));
			int marginTop = (int)ConnectionUtils.DimensionUtils.dpToPx(getResources(), 
					getResources().getInteger(com.velbetec.speechtrainer.testprep.R.integer.quiz_number_margin_top));
	
		    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)questionContainer.getChildAt(questionIndex).getLayoutParams();
		    RelativeLayout.LayoutParams questionNumberParams = (RelativeLayout.LayoutParams)questionNumberView.getLayoutParams();

		    // Centres the number over the current icon: an icon at left margin 200 with a number
		    // background 40 wide puts the number at 180.
		    questionNumberParams.setMargins(lp.leftMargin - questionNumberWidth/2, marginTop, 0, 0);
		    questionNumberView.setLayoutParams(questionNumberParams);
		    
		    // runAfter and cancelCallback call advanceQuestion before this, so questionIndex-1 is
		    // the question just answered and lastAnswerCorrect still holds its result.
		    if (updatePrevious){
		    	//Update previous image
		        updateProgressIcon(questionIndex-1);
		    }
		}
	}
	
	@Override
	public ExerciseController.Outcome getOutcome() {
		return null;
	}
	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public void release() {
		// Clearing recording ends the polling loop in stop; the timer is stopped and reset on the
		// UI thread, and the video is paused if one was created.
		recording = false;
		post(new Runnable(){
			public void run() {
				stopTimer(true);
			}
		});

		if (videoPlayer != null) { 
			TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionFinishedRecording, trackingId, null);
			videoPlayer.pause();
		}
	}
	
	@Override
	public void stop() {
		// Set before the thread starts so its loop runs until release clears the flag.
		recording = true;
	    new Thread()
	    {
	        public void run() {
	           runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	speakAnimation.getDrawable().setLevel(1);
	                	TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionStartRecording, trackingId, null);
	                }
	           });
	  
	           // Every 50 ms the microphone level is mapped through a fourth root to an animation
	           // level from 1 to 10: a level of 0.0625 gives 0.5, amplitude 6 and level 6/12*9 =
	           // 4.5, truncated to 4, plus 1 = 5; a level of 1 gives 10.
	           while (recording) {
	        		   runOnUiThread(new Runnable() {
	        			   @Override
	        			   public void run() {
	        				   //update recording level
	        				   int amplitude = (int)(Math.pow(AudioLevelMeter.getLevel(), 0.25) * 12);
	        				   speakAnimation.getDrawable().setLevel((int)((double)amplitude / 12 * 9) + 1);
	        			   }
	        		   });
		           try {
					 Thread.sleep(50);
		           } catch (InterruptedException e) {
						Logger.error("SP_ST K12SpeakQuizUiActivity", e);
		           }
	           }
	  
		   	   runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Level 0 marks the end of recording, below the idle level 1 set by
						// resetSentenceViews.
						speakAnimation.getDrawable().setLevel(0);
					}
		       });
	        }		            	          
	    }.start();
	}

	@Override
	public void setMuted(boolean muted) {
		//Cancel the timer
		cancelTimer();
		if (!muted) {
			runOnUiThread(new Runnable() {
				public void run() {					
					// The score is the percentage of correct answers: 3 correct of 4 questions
					// gives 75. The answers, score, this class name and the node and task ids go
					// to the quizDone flow before this screen finishes.
					quizScore = correctCount/(double)questionCount * 100;
					FlowEngine.FlowLauncher fl = FlowEngine.getInstance().newLauncher("quizDone");
					
					fl.putSerializable("question_answers_list", answerHolders); 
					fl.storeDouble("quiz_score", quizScore);
					fl.storeInt("quiz_referer", referer.value());
					fl.storeString("quiz_activity_class", K12SpeakQuizUiActivity.class.getName());
	     			fl.storeDouble("quiz_duration", quizDuration);
	     			fl.storeInt("node_id", nodeId);
	     			fl.storeInt("task_id", taskId);
	     			fl.start(K12SpeakQuizUiActivity.this);
	     			finish();	
				}
			});	
		} else {
			// Finishes with the unit flow config's flag as the result instead of showing results.
			setResult(getUnitFlowConfig().stayOnUnitMenuScreenFlag());
			finish();
		}
	}

	@Override
	public void runAll(final DialogNodeUserSide[] options, final UiListener callback) {
		Logger.debug("SP_ST K12SpeakQuizUiActivity", "showUserOptions");
		
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				//show listen options
				userSentenceContainer.setVisibility(View.VISIBLE);
			    
	            // Each option's localized text goes into the answer view at the same index; the
	            // countdown starts and onUiDone is called only after all texts are set.
	            for (int i=0; i<options.length; i++) {
	            	DialogNodeUserSide option  = options[i];
	            	Logger.debug("SP_ST K12SpeakQuizUiActivity", "Will show user option: " +  option);
	            	
	            	String answerText = UnitStrings.getCurrent().getString(getUnit().unit.id, option.stringId);
	            	
	            	TextView sentenceTextView = userSentenceViews[i];
					sentenceTextView.setText(answerText);
	            }
	            
	            startTimer();
	            
		        callback.onUiDone();
			}
		});
	}
	
	public void startTimer() {
		// Starts only when not already running and the handler still exists; each start resets the
		// limit to 15 seconds, and countdownTask then reposts itself once a second.
		if (!timerRunning && ((timerEnabled || timerVisible)) 
												&& timerHandler != null && countdownTask != null) {
			timerView.setVisibility(View.VISIBLE);
			timerEnabled = false;
			timerVisible = true;
			questionTimeLimit = 15;
			secondsLeft = questionTimeLimit;
			timerHandler.postDelayed(countdownTask, 1000);
			timerRunning = true;
		}
	}

	@Override
	public void runEvery(final int answerIndex, final UiListener callback) {
		runOnUiThread(new Runnable() {
			public void run() {
		        //Record event
				TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionScored, trackingId, null);
				callback.onUiDone();	
			}		
		});
	}

	@Override
	public void runAfter(final int answerIndex, final UiListener callback) {
		// answerIndex indexes the shuffled answers of currentQuestion, in the option order built
		// in buildQuestionState. The result and answer record are stored on the calling thread;
		// sound, count and marks are then set on the UI thread.
		QuizElement.Answer userAnswer = currentQuestion.getAnswers().get(answerIndex);
		QuizElement.Answer correctAnswer = currentQuestion.getCorrectAnswer();
		
		quizElement.addResult(currentQuestion.getId(), correctAnswer, userAnswer);
		
		final boolean correct = userAnswer.isCorrect();
		QuestionAnswerHolder answerHolder = new QuestionAnswerHolder(currentQuestion, unitInfo.id);
		answerHolder.setUserAnswer(userAnswer);
		answerHolders.add(answerHolder);
		
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
		
				if (correct) {
					playSound(com.velbetec.speechtrainer.testprep.R.raw.sound_correct, false);
				    correctCount++;
				    lastAnswerCorrect = true;
				} else { 
					playSound(com.velbetec.speechtrainer.testprep.R.raw.sound_wrong, false);
					lastAnswerCorrect = false;
				}
				
				TextView curIndicator;
				
				//mark user utterance
				if (correct) {
					// Answer 0 is marked on the first indicator, any other index on the second.
					curIndicator = answerIndex != 0 ? sentenceIndicator2 : sentenceIndicator1 ;
					curIndicator.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_right_answer);
				} else {
					curIndicator = answerIndex != 0 ? sentenceIndicator2 : sentenceIndicator1 ;
					curIndicator.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_wrong_answer);
				}
			
				// Advanced after marking, so the next startUnit shows the next number and marks
				// this question's icon from lastAnswerCorrect; the 1 second delay before onUiDone
				// keeps the mark visible.
				advanceQuestion();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						callback.onUiDone();
					}
				}, 1000);
			}		
		});
	}

	@Override
	public void startUnit(final MediaSource mediaSource, Sentence[] sentences, int first, int last, final StepListener stepListener, final UiListener callback) { 
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The finally block calls onUiDone on every path, including this early return
					// when the activity is not resumed and an exception while playing.
					if (!K12SpeakQuizUiActivity.this.isResumed()) {
					  return;
					}
					resetSentenceViews();				
					// The first question has no earlier icon to mark.
					showQuestionNumber(questionIndex != 0);
					
					final Runnable onCompletion = new Runnable() {
						@Override
						public void run() {
							Logger.debug("SP_ST K12SpeakQuizUiActivity", "Video ended");
							stepListener.onCompleted();
						}
					};
					final Runnable onAboutToCompletion = new Runnable() {
						@Override
						public void run() {
							Logger.debug("SP_ST K12SpeakQuizUiActivity", "Video about to end");
							stepListener.onCancelled();
						}
					};
					
					videoPlayer.play(mediaSource, onCompletion, onAboutToCompletion, new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							
						}});			} finally {
					callback.onUiDone();
				}
			}
		});
	}

	@Override
	public void post(Runnable run) {
		// Runs the task on the UI thread; release uses this to stop the timer.
		runOnUiThread(run);
	}

	@Override
	public void runWithCallback(UiListener callback) {
	}

	@Override
	public void cancelCallback(final UiListener callback) {
		Logger.debug("SP_ST K12SpeakQuizUiActivity", "clearUserOptions");
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
			    // The timer is stopped and reset and a null answer is recorded; the correct
			    // answer's view is found by comparing its localized text with the shown texts,
			    // with index 0 kept when none match.
			    stopTimer(true);
			    //Timeout record answer
				recordAnswer(true);
				
				String answerText = UnitStrings.getCurrent().getString(getUnit().unit.id, currentQuestion.getCorrectAnswer().getTextId());
			    int correctAnswerIndex = 0;
			    for( int i=0; i<userSentenceViews.length; i++) {
			    	if (answerText.equals(userSentenceViews[i].getText().toString())) {
			    		correctAnswerIndex = i;
			    		break;
			    	}
			    }
			    
			    final int correctIndex = correctAnswerIndex;
			    //mark user utterance as wrong
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						advanceQuestion();
						lastAnswerCorrect = false;
						playSound(com.velbetec.speechtrainer.testprep.R.raw.sound_wrong, false); 
						//reveal correct user utterance
						lastAnswerCorrect = false;
						if (correctIndex != 0) {
							sentenceIndicator1.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_wrong_answer);
							sentenceIndicator2.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_right_answer);
						} else {
							sentenceIndicator1.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_right_answer);
							sentenceIndicator2.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_wrong_answer);
						}
						final Handler handler = new Handler();
					    handler.postDelayed(new Runnable() {
					    	@Override
					        public void run() {
					    	    resetSentenceViews();
					            callback.onUiDone();
					        }
				        }, 1000);
					}				
				});
			}
		});
	}

	/**
	 * Called from countdownTask when time runs out. It records a null answer, reveals the correct
	 * answer as cancelCallback does, plays the wrong sound and one second later asks the session
	 * to skip the step; with no session, as after onPause, nothing is skipped. It does not change
	 * lastAnswerCorrect or call advanceQuestion.
	 */
	public void onTimeout(){
		//Timeout - Record answer -> Return to flow manager
		 recordAnswer(true);
		 String answerText = UnitStrings.getCurrent().getString(getUnit().unit.id, currentQuestion.getCorrectAnswer().getTextId());
		    int correctAnswerIndex = 0;
		  for( int i=0; i<userSentenceViews.length; i++) {
			   if (answerText.equals(userSentenceViews[i].getText().toString())) {
					correctAnswerIndex = i;
					break;
				}
			}

		    if (correctAnswerIndex != 0){
		    	sentenceIndicator1.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_wrong_answer);
		        sentenceIndicator2.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_right_answer);
		    } else {
		    	sentenceIndicator1.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_right_answer);
		        sentenceIndicator2.setBackgroundResource(com.velbetec.speechtrainer.testprep.R.drawable.quiz_speaking_wrong_answer);
		    }
		    
		    //play wrong sound
		    playSound(com.velbetec.speechtrainer.testprep.R.raw.sound_wrong, false); 
		   
		    final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		    	@Override
		        public void run() {
		    	    if (session != null) {
		    	    	session.skipStep();
		    	    }
		        }
	        }, 1000);   
	 }
	
	/**
	 * Removes pending ticks and calls releaseMediaPlayer; with reset the timer image goes back to
	 * level 1. Unlike cancelTimer it keeps timerHandler, so startTimer can run again.
	 */
	public void stopTimer(boolean reset) {
		if (timerHandler != null) {
			//Stop and reset timer 
			if (timerHandler != null) {
				timerHandler.removeCallbacks(countdownTask);
				releaseMediaPlayer();
				timerRunning = false;
				if (reset){
					timerView.setImageLevel(1);
				}
			}
		}
	}
}
