/*
 * Plays a MediaSource's audio through one MediaPlayer while showing its still image as the
 * background of the given view. play resets the player, installs one-shot completion and prepared
 * listeners, then prepares asynchronously. When preparation finishes, the caller is notified,
 * onAboutToEnd is scheduled and playback starts. Keep-screen-on is forced during playback and
 * restored on completion.
 */
package com.velbetec.speechtrainer.media;

import com.velbetec.speechtrainer.R;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.velbetec.speechtrainer.dialog.MediaSource;

import sdk.common.util.Logger;

import java.io.IOException;

public class AudioPlayer implements MediaController {
	protected static final String TAG = null;
	/**
	 * Created once and reused for every play through reset; after release it cannot be used again.
	 */
	private final MediaPlayer player;
	private final View view;

	public AudioPlayer(View view) {
		this.view = view;
		player = new MediaPlayer();
	}

	@Override
	public void release() {
		player.release();
	}

	@Override
	public void setImage(Uri image) {
		view.setBackgroundColor(Color.BLACK);
		// A null image or a path that Drawable cannot decode both end on the missing-image
		// resource.
		Drawable background = image == null ? null : Drawable.createFromPath(image.getPath());
		if (background != null) {
			view.setBackgroundDrawable(background);
		} else {
			view.setBackgroundResource(R.drawable.unit_missing_image);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void play(MediaSource media, final Runnable onDonePlaying, Runnable onAboutToEnd, OnPreparedListener onPreparedListener) {
		// Captured before forcing it on, so completion can restore the caller's setting.
		final boolean keepScreenOn = view.getKeepScreenOn();
		view.setKeepScreenOn(true);
		setImage(media.image);
		// Returns the player to idle so setDataSource is accepted again after an earlier play.
		player.reset();
		if (onDonePlaying != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					view.setKeepScreenOn(keepScreenOn);
					// Clears itself so the callback fires once per play.
					player.setOnCompletionListener(null);
					onDonePlaying.run();
				}
			});
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				player.setOnPreparedListener(null);
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
				if (onAboutToEnd != null) {
					// For a 10000 ms clip onAboutToEnd runs after 7500 ms; clips under 2500 ms
					// clamp to 0 and fire at once.
					int duration = Math.max(mp.getDuration() - 2500, 0);
					new Handler().postDelayed(onAboutToEnd, duration);
				}
				
				Logger.debug(TAG, "Starting audio...");
				player.start();
			}
		});
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(view.getContext(), media.audio);
			player.prepareAsync();
		} catch (IOException e) {
			Logger.error(TAG, "Failed to prepare for playing audio file: " + media.audio);
			// The done callback still runs, 50 ms later, so a caller waiting for the end moves on.
			if (onDonePlaying != null) {
				new Handler().postDelayed(onDonePlaying, 50);
			}
			e.printStackTrace();
		}
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}
	
	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void stop() {
		player.stop();		
	}
}
