/*
 * Runs a timed or untimed fill-in-the-letters quiz: each section shows a sentence template with
 * one blank word, and the user taps shuffled letter tiles to fill it. loadActivityData, bindViews
 * and initState run in that order in onCreate, because the layout tweak in bindViews depends on
 * sectionTimed. The start button shows the first section. saveAnswer then scores it, records the
 * result and posts either the next section or the final score hand-off to the "quizDone" flow on
 * advanceHandler. One Handler drives the once-per-second countdown, and the lifecycle and pause
 * methods stop and repost it.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.flow.FlowEngine;

import sdk.common.util.Logger;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomButton;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.enums.QuizReviewType;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.v4.pojos.CompleteLetters;
import com.velbetec.speechtrainer.unit.v4.pojos.Section;
import com.velbetec.speechtrainer.utils.ConnectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class K12CompleteLettersUiActivity extends SpUiActivityBase {
    /**
     * Taken once, when the class is initialised, from the base class's allocator; getRequestCode
     * returns it.
     */
    public static final int requestCode = SpUiActivityBase.allocateRequestCode();
    /**
     * Countdown tick, reposted every second while a timed quiz or section runs. When the count
     * drops below zero it resets timeLeft and submits the current answer without reposting itself.
     * The next section's startTimer posts it again.
     */
    final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            if (!quizTimed && !sectionTimed)
                return;
            timeLeft--;
            if (timeLeft < 0) {
                timeLeft = totalTime;
                submitAnswer();
            } else {
                Logger.log("SP_ST _CompleteLetters", "seconds left for question: " + timeLeft);
                if (K12CompleteLettersUiActivity.this != null) {
                    // alpha is the elapsed fraction, so the drawable level runs from 1 to 26. For
                    // example, totalTime 20 and timeLeft 15 give alpha 0.25 and level 7. At
                    // timeLeft 0 the level is 26.
                    double alpha = (double) (totalTime - timeLeft) / (double) (totalTime);
                    timerView.getDrawable().setLevel(((int) (alpha * 25)) + 1);
                }
                handler.postDelayed(this, 1000);
            }

        }
    };
    private Section currentSection;
    /**
     * Plays the quiz-start sound; the timer start, resume and music toggle call it whenever music
     * is on.
     */
    final Runnable feedbackRunnable = new Runnable() {
        @Override
        public void run() {
            playSound(R.raw.starts_the_quiz, true);
        }
    };
    private QuizReviewType reviewType = QuizReviewType.Letters;
    private boolean quizTimed;
    private boolean sectionTimed;
    private boolean timerRunning;
    private Handler handler;
    private final Handler advanceHandler = new Handler();
    /**
     * The advance or finish runnable posted by saveAnswer and not yet run. onPause and onResume
     * cancel and repost it so the 1500 ms delay never fires while paused.
     */
    private Runnable pendingAdvance;
    /**
     * Records in onPause whether the countdown was active, so onResume restarts only a timer that
     * was really counting.
     */
    private boolean timerWasRunning;
    private int sectionCount;
    private CompleteLetters completeLetters;
    private int totalTime;
    private int timeLeft;
    private int questionIndex;
    private boolean musicOn;
    private boolean paused;
    private boolean lastAnswerCorrect;
    /**
     * One entry per section, indexed by questionIndex; it is summed into the final score.
     */
    private boolean[] answerResults;
    private int containerWidth;
    private int sectionNumberWidth;
    private Unit contentPaths;
    private LinearLayout previewScreen;
    private ViewGroup pausedView;
    private ViewGroup sectionContent;
    private ImageView mediaImage;
    private TextView sectionText;
    private TableLayout letterBank;
    private ImageButton saveAnswerButton;
    private Button startQuizButton;
    private ViewGroup questionContainer;
    private TextView sectionNumberView;
    private ImageView timerView;
    private ImageButton toggleMusicButton;
    private ColorStateList defaultTextColors;
    private List<String> optionBank;
    private String correctWord;
    private String typedAnswer;
    /**
     * Offset of the first letter slot in the displayed text, used by deleteLetter to find the slot
     * to clear.
     */
    private int placeholderStart;
    private int placeholderLength;
    private long startTime;
    //onClick methods
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // questionIndex is reset to -1 so showNextQuestion's increment lands on section index
            // 0. startTime is the base for the quiz_duration reported at the end.
            previewScreen.setVisibility(View.GONE);
            startTime = System.currentTimeMillis();
            questionIndex = -1;
            showNextQuestion();
            if (quizTimed || sectionTimed)
                startTimer();
        }
    };

    @Override
    protected int getRequestCode() {
        return requestCode;
    }

    @Override
    protected String getLogTag() {
        return "SP_ST _CompleteLetters";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadActivityData();
        bindViews();
        initState();
    }

    private void loadActivityData() {
        // Both extras default to -1 when missing, and the same keys are read again at the end for
        // node_id and task_id.
        int taskId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
        int elementId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
        completeLetters = (CompleteLetters) ((TaskUnit) getUnit()).getActivityTask(taskId).getElement(elementId);
        sectionCount = completeLetters.getSections().size();
        quizTimed = completeLetters.isTimed();
        // Quiz-level timing wins. Section timing is decided from the first section only, and then
        // applies to every section, with each section's own time reloaded in startTimer.
        if (quizTimed) {
            timeLeft = totalTime = completeLetters.getTime();
            sectionTimed = false;
        } else {
            Section section = completeLetters.getSections().get(0);
            sectionTimed = section.isTimed();
            if (sectionTimed) {
                timeLeft = totalTime = section.getTime();
            }
        }
    }

    private void bindViews() {
        previewScreen = (LinearLayout) findViewById(R.id.task_preview_screen);
        pausedView = (ViewGroup) findViewById(R.id.quiz_paused);
        sectionContent = (ViewGroup) findViewById(R.id.section_content);
        mediaImage = (ImageView) findViewById(R.id.image);
        sectionText = (TextView) findViewById(R.id.letters_section_text);
        defaultTextColors = sectionText.getTextColors();
        letterBank = (TableLayout) findViewById(R.id.letters_bank);
        saveAnswerButton = (ImageButton) findViewById(R.id.save_answer);
        startQuizButton = (Button) findViewById(R.id.start_quiz_button);
        startQuizButton.setOnClickListener(startClickListener);
        questionContainer = (ViewGroup) findViewById(R.id.quiz_question_container);
        sectionNumberView = (TextView) findViewById(R.id.section_number);
        timerView = (ImageView) findViewById(R.id.quiz_timer);
        toggleMusicButton = (ImageButton) findViewById(R.id.toggle_music_btn);
        //move timer to the center of section number
        if (sectionTimed) {
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) timerView.getLayoutParams();
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, sectionNumberView.getId());
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, sectionNumberView.getId());
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_TOP, sectionNumberView.getId());
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, sectionNumberView.getId());
            relativeLayoutParams.setMargins(0, 0, 0, 0);
            timerView.setLayoutParams(relativeLayoutParams);
        }
    }

    private void initState() {
        contentPaths = getUnit().unit;
        // Sized from sectionCount, which loadActivityData must already have set.
        answerResults = new boolean[sectionCount];
        handler = new Handler();
        questionIndex = -1;
        musicOn = true;
        paused = false;
        lastAnswerCorrect = false;
    }

    private void setProgressIcon(int sectionNumber) {
        // The first section calls this with -1, since no earlier answer exists to mark.
        if (sectionNumber < 0)
            return;
        ImageView iconView = (ImageView) questionContainer.getChildAt(sectionNumber);
        if (iconView != null)
            iconView.setImageResource(lastAnswerCorrect ? R.drawable.quiz_progress_ic_answer_right : R.drawable.quiz_progress_ic_answer_wrong);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.complete_letters_layout;
    }

    /**
     * Advances to the next section, resets the typed answer, builds the blank and rebuilds the
     * letter bank.
     */
    private void showNextQuestion() {
        //get section data
        questionIndex++;
        // Sections are looked up by id: 1 first, then previous id plus one. This relies on ids
        // running consecutively from 1.
        currentSection = currentSection == null ? completeLetters.getSectionById(1) : completeLetters.getSectionById(currentSection.getId() + 1);
        saveAnswerButton.setEnabled(true);
        updateSectionNumber(true);
        correctWord = currentSection.getCorrectWord();
        optionBank = Arrays.asList(currentSection.getOptionBank());
        //shuffle option bank
        long seed = System.nanoTime();
        // Arrays.asList gives a fixed-size list, which is enough here because shuffle only swaps
        // elements.
        Collections.shuffle(optionBank, new Random(seed));
        boolean hasImage = currentSection.hasMedia();
        if (hasImage && currentSection.getMedia().isImage()) {
            //load picture
            Bitmap myBitmap = BitmapFactory.decodeFile(contentPaths.getBasePath() + currentSection.getMedia().getSource());
            mediaImage.setVisibility(View.VISIBLE);
            mediaImage.setImageBitmap(myBitmap);
        } else {
            mediaImage.setVisibility(View.GONE);
        }
        //update texts
        //generate placeholder string
        StringBuilder placeholder = new StringBuilder();
        // One "_ " per letter: "cat" becomes "_ _ _ ". Letter taps and deleteLetter both depend on
        // this two-character slot layout.
        int length = correctWord.length();
        for (int i = 0; i < length; i++) {
            placeholder.append("_ ");
        }
        placeholderStart = currentSection.getStartIndexOfPlaceholderInTemplate();
        placeholderLength = correctWord.length();
        String template = currentSection.getTemplate().getTemplate();
        // The template marks the blank as "_" followed by the option id. That marker is swapped
        // for the slots.
        template = template.replace("_" + currentSection.getOption().getId(), placeholder.toString());
        sectionText.setText(template);
        sectionText.setTextColor(defaultTextColors);
        typedAnswer = "";
        TableRow tableRow = null;
        letterBank.removeAllViews();
        for (int i = 0; i < optionBank.size(); i++) {
            // Starts a new TableRow every fifth letter, so 12 letters give rows of 5, 5 and 2.
            // Index 0 always creates a row, so tableRow is set before the first addView.
            int mod = i % 5;
            if (mod == 0) {
                tableRow = new TableRow(this);
                TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRow.setLayoutParams(lp);
                tableRow.setGravity(Gravity.CENTER);
                letterBank.addView(tableRow);
            }
            CustomButton letter = new CustomButton(this);
            TableRow.LayoutParams rowLp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            int spacing = (int) ConnectionUtils.DimensionUtils.dpToPx(getResources(), 10);
            // 10 dp above and below each tile, and half of that on each side, so neighbouring
            // tiles sit 10 dp apart.
            int spacingLeftRight = spacing / 2;
            rowLp.setMargins(spacingLeftRight, spacing, spacingLeftRight, spacing);
            letter.setLayoutParams(rowLp);
            String font = getString(R.string.app_font_regular_path);
            letter.setFont(this, font);
            letter.setBackgroundResource(R.drawable.letter);
            letter.setText(optionBank.get(i));
            letter.setTag(optionBank.get(i));
            int letterTextSize = getResources().getInteger(R.integer.letter_text_size);
            letter.setTextSize(letterTextSize);
            letter.setTextColor(0xffffffff);
            letter.setTextColor(Color.parseColor("#ffffff"));
            letter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String letter = ((TextView) v).getText().toString();
                    String currentText = sectionText.getText().toString();
                    // Fills the first remaining underscore in the whole text. When none remain the
                    // text is unchanged, and the tap is ignored with the tile left visible.
                    String newText = currentText.replaceFirst("_", letter);
                    if (!currentText.equals(newText)) {
                        sectionText.setText(newText);
                        typedAnswer += letter;
                        // The used tile is hidden rather than removed, so deleteLetter can make it
                        // visible again.
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            });
            tableRow.addView(letter);
        }
    }

    protected void addProgressIcons() {
        questionContainer.removeAllViews();
        // Spreads the icons evenly over the background bitmap's width. For example, width 600 with
        // 5 sections gives spacing 100 and icons at left margins 100, 200 … 500.
        int circlePadding = containerWidth / (sectionCount + 1);
        for (int i = 0; i < sectionCount; i++) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(circlePadding * (i + 1), 0, 0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL;
            ImageView iconImage = new ImageView(this);
            iconImage.setImageResource(R.drawable.quiz_progress_ic_answer_unmarked);
            iconImage.setLayoutParams(lp);
            questionContainer.addView(iconImage, i);
        }
    }

    /**
     * The timerRunning guard stops a second tick from being posted, which would make the countdown
     * run twice as fast.
     */
    public void startTimer() {
        if (timerRunning)
            return;
        if (!quizTimed && !sectionTimed)
            return;
        if (handler == null || timerTick == null)
            return;
        boolean started = false;
        if (quizTimed) {
            // A quiz-level countdown continues from the time set in loadActivityData; only
            // section timing reloads the time from the current section.
            totalTime = completeLetters.getTime();
            started = true;
        } else if (sectionTimed) {
            timeLeft = totalTime = currentSection.getTime();
            started = true;
        }
        if (musicOn && started)
            feedbackRunnable.run();
        handler.postDelayed(timerTick, 1000);
        timerRunning = true;
    }

    private void stopTimer(boolean alsoStopTimer) {
        if (handler == null)
            return;
        if (handler != null) {
            handler.removeCallbacks(timerTick);
            releaseMediaPlayer();
            timerRunning = false;

            if (alsoStopTimer) {
                // Only a true argument resets the timer image to its first level. saveAnswer
                // passes false, so the image keeps the level reached when the answer was saved.
                timerView.setImageLevel(1);
            }
        }
    }

    public boolean isAnswerCorrect() {
        // Exact, case-sensitive match; a partly filled answer counts as wrong.
        return correctWord.equals(typedAnswer);
    }

    public void releaseTimer() {
        if (handler != null) {
            handler.removeCallbacks(timerTick);
            // Clearing the handler makes startTimer, pauseTimer and resumeTimer no-ops from now
            // on. This is called once the last answer has been saved.
            handler = null;
            timerRunning = false;
        }
    }

    public void pauseTimer() {
        // Leaves timeLeft untouched, so resumeTimer continues the count where it stopped.
        if (handler != null) {
            if (timerTick != null) {
                handler.removeCallbacks(timerTick);
                timerRunning = false;
                releaseMediaPlayer();
            }
        }
    }

    public void resumeTimer() {
        if (handler != null) {
            if (timerTick != null) {
                // Unlike startTimer, this neither reloads the time nor checks timerRunning.
                // toggleQuizPauseResume and onResume call it only after a pause.
                handler.postDelayed(timerTick, 1000);
                timerRunning = true;
                if (musicOn)
                    feedbackRunnable.run();
            }
        }
    }

    private void updateSectionNumber(boolean updateProgressIcon) {
        // Centres the section number badge over the current progress icon by shifting it left by
        // half the badge width. Then it marks the previous section's icon from lastAnswerCorrect.
        // Reading child questionIndex requires addProgressIcons to have run.
        if (questionIndex >= 0) {
            sectionNumberView.setText(String.valueOf(currentSection.getId()));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sectionNumberView.getLayoutParams();
            int topMargin = (int) (ConnectionUtils.DimensionUtils.dpToPx(getResources(), getResources().getInteger(R.integer.quiz_number_margin_top)));
            FrameLayout.LayoutParams circlePadding = (FrameLayout.LayoutParams) questionContainer.getChildAt(questionIndex).getLayoutParams();
            lp.setMargins(circlePadding.leftMargin - (sectionNumberWidth / 2), topMargin, 0, 0);
            sectionNumberView.setLayoutParams(lp);
            if (updateProgressIcon)
                setProgressIcon(questionIndex - 1);
        }
    }

    public void submitAnswer() {
        // Goes through the save button's click handling rather than calling saveAnswer directly;
        // the timer uses this on timeout.
        saveAnswerButton.performClick();
    }

    /**
     * Clears the most recently filled slot and shows again one hidden tile for the removed letter.
     * Example with slots starting at s for "cat": after "c" the text reads "c _ _ ", the first "_
     * " is at s+2, and charIndex becomes s, which is reset to "_". When all slots are full, no "_
     * " is found and charIndex is s+6-2 = s+4, the last letter. With nothing typed, charIndex is
     * s-2 and the method returns early.
     */
    public void deleteLetter(View deleteBtn) {
        String currentText = sectionText.getText().toString();
        int spaceIndex = currentText.indexOf("_ ");
        int charIndex;
        if (spaceIndex == -1)
            charIndex = placeholderStart + placeholderLength * 2;
        else
            charIndex = currentText.indexOf("_ ");
        charIndex = charIndex - 2;
        if (charIndex < 0 || charIndex < placeholderStart)
            return;
        String lastLetter;
        int lastLetterIndex = typedAnswer.length() - 1;
        if (lastLetterIndex < 0)
            return;
        lastLetter = String.valueOf(typedAnswer.charAt(lastLetterIndex));
        typedAnswer = typedAnswer.substring(0, lastLetterIndex);
        StringBuilder sb = new StringBuilder(currentText);
        sb.setCharAt(charIndex, '_');
        sectionText.setText(sb.toString());
        if (!TextUtils.isEmpty(lastLetter)) {
            boolean found = false;
            // Scans the rows until one hidden tile matching the letter is found. Only the first
            // invisible match is restored, so duplicate letters come back one per delete.
            for (int i = 0; i < letterBank.getChildCount() && !found; i++) {
                TableRow tableRow = (TableRow) letterBank.getChildAt(i);
                List<View> avilableOptions = ConnectionUtils.DimensionUtils.findMatchingChildren(tableRow, lastLetter);
                for (View letterButton : avilableOptions) {
                    if (letterButton != null && letterButton.getVisibility() == View.INVISIBLE) {
                        letterButton.setVisibility(View.VISIBLE);
                        found = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        timerWasRunning = timerRunning;
        pauseTimer();
        // The pending advance is cancelled here and reposted with a fresh 1500 ms delay in
        // onResume.
        if (pendingAdvance != null)
            advanceHandler.removeCallbacks(pendingAdvance);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingAdvance != null)
            advanceHandler.postDelayed(pendingAdvance, 1500);
        if (timerWasRunning) {
            timerWasRunning = false;
            resumeTimer();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Widths come from the container's background bitmap and the badge's intrinsic width,
            // not from measured views. Icons are added only once, when the container is still
            // empty, so later focus changes do not rebuild them.
            containerWidth = ((BitmapDrawable) questionContainer.getBackground()).getBitmap().getWidth();
            sectionNumberWidth = findViewById(R.id.section_number).getBackground().getIntrinsicWidth();
            if (questionContainer.getChildCount() == 0)
                addProgressIcons();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void saveAnswer(final View view) {
        // Disabling the button stops a second save for the same section; showNextQuestion enables
        // it again.
        view.setEnabled(false);
        stopTimer(false);
        boolean correct = isAnswerCorrect();
        answerResults[questionIndex] = correct;
        lastAnswerCorrect = correct;
        String template = currentSection.getTemplate().getTemplate();
        // With the marker removed, parts holds the text before and after the blank. A template
        // that is only the marker gives an empty array. A marker at the start gives an empty
        // parts[0]. A marker at the end gives a single element, because split drops the trailing
        // empty string.
        String[] parts = template.split("_" + currentSection.getOption().getId());
        if (!correct) {
            //play fail sound and mark red
            playSound(R.raw.wrong_answer, false);
            // Wrong answers show the typed word in the wrong colour followed by the correct word
            // in parentheses. For example, template "The _1 sat", word "cat" and typed "cot" give
            // "The cot (cat) sat".
            String correctLetterText = "(" + currentSection.getCorrectWord() + ")";
            Spannable typed = new SpannableString(typedAnswer);
            Spannable correct_ = new SpannableString(correctLetterText);
            typed.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.quiz_wrong)), 0, typedAnswer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            correct_.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.quiz_right)), 0, correctLetterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (parts.length == 0) {
                sectionText.setText(typed);
                sectionText.append(" ");
                sectionText.append(correct_);
            } else {
                if (currentSection.getTemplate().getTemplate().startsWith(currentSection.getPlaceHolder())) {
                    sectionText.setText(typed);
                    sectionText.append(" ");
                    sectionText.append(correct_);
                    sectionText.append(" ");
                    sectionText.append(parts[1]);
                } else if (!currentSection.getTemplate().getTemplate().endsWith(currentSection.getPlaceHolder())) {
                    sectionText.setText(parts[0]);
                    sectionText.append(typed);
                    sectionText.append(" ");
                    sectionText.append(correct_);
                    sectionText.append(parts[1]);
                } else {
                    sectionText.setText(parts[0]);
                    sectionText.append(typed);
                    sectionText.append(" ");
                    sectionText.append(correct_);
                }
            }
        } else {
            playSound(R.raw.correct_answer, false);
            Spannable typed = new SpannableString(typedAnswer);
            typed.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.quiz_right)), 0, typedAnswer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (parts.length == 0) {
                sectionText.setText(typed);
            } else {
                if (currentSection.getTemplate().getTemplate().startsWith(currentSection.getPlaceHolder())) {
                    sectionText.setText(typed);
                    sectionText.append(parts[1]);
                } else if (currentSection.getTemplate().getTemplate().endsWith(currentSection.getPlaceHolder())) {
                    sectionText.setText(parts[0]);
                    sectionText.append(typed);
                } else {
                    sectionText.setText(parts[0]);
                    sectionText.append(typed);
                    sectionText.append(parts[1]);
                }
            }
        }
        completeLetters.addResult(currentSection.getId(), correctWord, typedAnswer);
        // Sections remain, so the next one is shown after 1500 ms and its timer started. The
        // runnable clears pendingAdvance first so lifecycle callbacks no longer repost it.
        if ((questionIndex + 1) < sectionCount) {
            //show the next question after 1500 milliseconds
            Handler handler = advanceHandler;
            final Runnable r = new Runnable() {
                public void run() {
                    pendingAdvance = null;
                    showNextQuestion();
                    startTimer();
                }
            };
            pendingAdvance = r;
            handler.postDelayed(r, 1500);
        } else {
            // The last answer releases the timer for good, then after 1500 ms hands the results to
            // the "quizDone" flow and finishes this activity.
            releaseTimer();
            Handler handler = advanceHandler;
            final Runnable r = new Runnable() {
                public void run() {
                    pendingAdvance = null;
                    int numCorrect = 0;
                    for (int i = 0; i < answerResults.length; i++) {
                        if (answerResults[i])
                            numCorrect++;
                    }
                    // Percentage of correct sections; for example, 3 of 4 correct gives 75.0.
                    double score = (((double) numCorrect) / sectionCount) * 100d;
                    FlowEngine.FlowLauncher stuff = FlowEngine.getInstance().newLauncher("quizDone");
                    stuff.storeDouble("quiz_score", score);
                    stuff.storeInt("quiz_referer", reviewType.value());
                    stuff.storeString("quiz_activity_class", K12CompleteLettersUiActivity.class.getName());
                    // Elapsed time in seconds since the start button was pressed.
                    stuff.storeDouble("quiz_duration", (System.currentTimeMillis() - startTime) / 1000.);
                    stuff.storeInt("node_id", getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1));
                    stuff.storeInt("task_id", getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1));
                    stuff.storeBoolean("last_in_unit", getIntent().getBooleanExtra("last_in_unit", false));
                    stuff.start(K12CompleteLettersUiActivity.this);
                    finish();
                }
            };
            pendingAdvance = r;
            handler.postDelayed(r, 1500);
        }
    }

    public void toggleMusic(View view) {
        // musicOn is flipped after the branch, so each icon shows the action the next tap will
        // take. Turning music on plays the start sound at once.
        if (musicOn) {
            releaseMediaPlayer();
            toggleMusicButton.setImageResource(R.drawable.quiz_music_on_btn);
        } else {
            feedbackRunnable.run();
            toggleMusicButton.setImageResource(R.drawable.quiz_music_off_btn);
        }
        musicOn = !musicOn;
    }

    public void toggleQuizPauseResume(View view) {
        // While paused the section content is hidden and the countdown stopped. On resume the
        // countdown continues from the remaining time.
        releaseMediaPlayer();
        if (paused) {
            pausedView.setVisibility(View.GONE);
            sectionContent.setVisibility(View.VISIBLE);
            resumeTimer();
        } else {
            pausedView.setVisibility(View.VISIBLE);
            sectionContent.setVisibility(View.GONE);
            pauseTimer();
        }
        paused = !paused;
    }
}
