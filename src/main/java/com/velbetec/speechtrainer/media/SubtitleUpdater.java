package com.velbetec.speechtrainer.media;

import android.os.Handler;
import android.util.TypedValue;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.unit.Sentence;

import sdk.common.util.Logger;

/**
 * Schedules progress and subtitle changes on a Handler; each posted task first checks
 * PlaybackCheck, so nothing changes once playback stops.
 */
public class SubtitleUpdater {
	// 0 until the base text size is taken from the subtitle view
	private static float baseTextSize = 0.0f;

	public interface PlaybackCheck {
		/**
		 * Indicates whether the media playback is still on or not.
		 *
		 * @return <code>True</code> if is on, and <code>false</code> otherwise
		 */
		boolean isPlaying();
	}

	/**
	 * Schedules the progress-bar and subtitle updates for the playback
	 *
	 * @param handler             The handler to call postDelayed on
	 * @param unitId              The current unit
	 * @param sentences           Current's unit sentences array
	 * @param subtitleView        The subtitle view to set subtitles to
	 * @param progressbar         The progress-bar to update
	 * @param totalDurationMillis The total playback duration in milliseconds
	 * @param playbackCheck       The monitor for playback state
	 */
	public static void updateSubtitles(Handler handler, final long unitId,
	                                   final Sentence[] sentences, final TextView subtitleView,
	                                   final ProgressBar progressbar, final int totalDurationMillis, final PlaybackCheck playbackCheck) {
		// Update progress bar once per second of the total duration
		if (progressbar != null) {
			// Rounds up, e.g. 4200 ms gives max 5 with ticks at 1 to 4 s, and the last tick lands
			// just before the end.
			final int seconds = (int) Math.ceil(totalDurationMillis / 1000f);
			progressbar.setMax(seconds);
			progressbar.setProgress(0);

			for (int i = 1; i < seconds; i++) {
				final int secondCopy = i;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (playbackCheck.isPlaying()) {
							progressbar.setProgress(secondCopy);
						}
					}
				}, i * 1000);
			}
			// The final tick is posted 10 ms before the end so it lands while playback is still
			// reported as on.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (playbackCheck.isPlaying()) {
						progressbar.setProgress(seconds);
					}
				}
			}, (totalDurationMillis - 10));
		}

		if (subtitleView != null) {
			UnitStrings strings = UnitStrings.getCurrent();
			// Without unit strings no subtitle is shown or scheduled; progress ticks above are
			// still posted.
			if (strings == null) {
				// no unit strings available
				return;
			}

			int sentenceCount = 0;

			for (final Sentence sentence : sentences) {
				sentenceCount++;

				if (sentenceCount == 1 && sentence.time < 1000) { // show first
					// subtitle
					// immediately
					// only for
					// sub 1 sec
					// delays
					String txt = strings.getString(unitId, sentence.stringId);
					Logger.debug("SP_ST Subtitles", "Subtitles in resume: " + txt);
					subtitleView.setText(txt);
					// Static, so the size from the first view seen is the base for every later
					// call and scaling never compounds.
					if (baseTextSize == 0.0f) {
						baseTextSize = subtitleView.getTextSize();
					}
					subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							SubtitleFonts.scaleFontSize(txt, baseTextSize));
					subtitleView.invalidate();
				} else {
					// Text is looked up when the task runs; these later subtitles keep the text
					// size set last, only the immediate first one is rescaled.
					final Runnable sentenceRunnable = new Runnable() {

						@Override
						public void run() {
							if (playbackCheck.isPlaying()) {
								UnitStrings strings = UnitStrings.getCurrent();
								if (strings == null) {
									// no unit strings available
									return;
								}
								String txt = strings.getString(unitId, sentence.stringId);
								Logger.debug("SP_ST Subtitles", "Subtitles in handler: " + txt);
								subtitleView.setText(txt);
								subtitleView.invalidate();
							}
						}
					};
					handler.postDelayed(sentenceRunnable, sentence.time);
				}
			}
		}
	}
}
