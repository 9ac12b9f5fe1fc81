package com.velbetec.speechtrainer.review.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RatingBar;

import com.velbetec.speechtrainer.R;

import lib.review.prompt.callbacks.ReviewListener;
import sdk.common.tracking.AnalyticsTracker;
import support.function.provider.ValueProvider;

/**
 * The prompt to rate the app, on a screen that hosts it. When the screen is shown and the show
 * condition holds, the prompt asks for one to five stars; the screen hears the rating, or next or
 * retry chosen in the prompt, and hands each back here, which reports it and closes the prompt.
 */
public class ReviewPresenter<T extends Activity & ReviewListener> {

	private final T view;
	private AnalyticsTracker tracker;
	private ValueProvider<Boolean> showCondition;
	private AlertDialog prompt;

	public ReviewPresenter(T view) {
		this.view = view;
	}

	public void setTracker(AnalyticsTracker tracker) {
		this.tracker = tracker;
	}

	public void setShowCondition(ValueProvider<Boolean> showCondition) {
		this.showCondition = showCondition;
	}

	public void onViewShown() {
		if (showCondition == null || !showCondition.get()) {
			return;
		}
		track("ReviewPromptShown", null);
		final RatingBar stars = new RatingBar(view);
		stars.setNumStars(5);
		stars.setStepSize(1);
		prompt = new AlertDialog.Builder(view)
				.setTitle(R.string.review_prompt_title)
				.setView(stars)
				.setPositiveButton(R.string.review_prompt_rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						view.onReviewResult((int) stars.getRating(), "");
					}
				})
				.setNeutralButton(R.string.dialog_label_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						view.onRetryAction();
					}
				})
				.setNegativeButton(R.string.dialog_label_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						view.onNextAction();
					}
				})
				.show();
	}

	public void onRated(int rating) {
		track("ReviewPromptRated", rating);
	}

	public void onNext() {
		track("ReviewPromptNext", null);
	}

	public void onRetry() {
		track("ReviewPromptRetry", null);
	}

	private void track(String event, Integer value) {
		if (tracker != null) {
			tracker.trackEvent(event, view.getLocalClassName(), value);
		}
		if (prompt != null) {
			prompt.dismiss();
			prompt = null;
		}
	}
}
