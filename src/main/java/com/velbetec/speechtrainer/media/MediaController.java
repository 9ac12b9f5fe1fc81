/*
 * Shared contract of AudioPlayer and VideoPlayer for showing a still image, playing a MediaSource
 * with its callbacks, and querying, pausing, stopping and releasing playback.
 */
package com.velbetec.speechtrainer.media;

import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.velbetec.speechtrainer.dialog.MediaSource;

public interface MediaController {
	void release();

	void setImage(Uri image);

	void play(MediaSource media, Runnable onDonePlaying, Runnable onAboutToEnd, OnPreparedListener onPreparedListener);

	boolean isPlaying();

	void pause();

	void stop();

	/** Shows the still before the media plays. */
	default void setPreviewImage(Uri image) {
		setImage(image);
	}
}
