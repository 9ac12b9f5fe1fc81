/*
 * Plays a MediaSource's video in a VideoView and keeps the screen on until completion. play
 * installs one-shot completion and prepared listeners, clears the prepared and stopRequested
 * flags, then sets the URI to begin preparation. onVideoPrepared resizes the view on old Zii
 * builds, notifies the caller, schedules onAboutToEnd, starts playback and clears the background.
 * A stop that arrives before preparation only sets stopRequested, which the prepared listener acts
 * on after playback has started.
 */
package com.velbetec.speechtrainer.media;

import com.velbetec.speechtrainer.R;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.dialog.MediaSource;

import sdk.common.util.Logger;

public class VideoPlayer implements MediaController {
	private final VideoView videoView;
	/**
	 * Assigned only on Zii devices when play runs, and kept across later plays because nothing
	 * resets it.
	 */
	private Drawable savedBackground = null;
	/**
	 * True from onPrepared until the next play; stop uses it to choose between stopping now and
	 * deferring.
	 */
	private boolean prepared = false;
	/**
	 * Records a stop that arrived before preparation finished.
	 */
	private boolean stopRequested = false;

	public VideoPlayer(VideoView view) {
		videoView = view;
	}
	
	@Override
	public void release() {
		// nothing to release here
	}

	@Override
	public void setImage(Uri image) {	
		// A null image clears the background; a path that cannot be decoded falls back to the
		// missing-image resource.
		if (image == null) {
			videoView.setBackgroundDrawable(null);
		} else {
			Drawable background = Drawable.createFromPath(image.getPath());
			if (background != null) {
				videoView.setBackgroundDrawable(background);
			} else {
				videoView.setBackgroundResource(R.drawable.unit_missing_image);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void play(MediaSource media, final Runnable onDonePlaying, Runnable onAboutToEnd, 
			final OnPreparedListener onPreparedListener) {
		Logger.debug("SP_VideoPlayer", "Will play video '%s'", media.video);
		// Saved so the completion listener can restore the caller's keep-screen-on setting.
		final boolean keepScreenOn = videoView.getKeepScreenOn();
		
		videoView.setKeepScreenOn(true);
		
		if(isZiiDevice()){
			savedBackground = videoView.getBackground();
		}
		
		// On other devices this stays null unless set earlier, so only a background captured on a
		// Zii device is reapplied.
		if(savedBackground != null){
			videoView.setBackgroundDrawable(savedBackground);
		}
		
		if (onDonePlaying != null) {
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					videoView.setKeepScreenOn(keepScreenOn);
					videoView.setOnCompletionListener(null);
					onDonePlaying.run();
					
					// on Zii devices, restore the saved background once playback has completed
					if(isZiiDevice() && savedBackground != null && videoView.getBackground() == null){
							videoView.setBackgroundDrawable(savedBackground);
							videoView.stopPlayback();							
					}
				}
			});
		}
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Set before onVideoPrepared, so a stop made while it runs calls stopPlayback
				// directly.
				prepared  = true;
				onVideoPrepared(onAboutToEnd, onPreparedListener, mp);
				
				// there was a stop request so we'll try to abort its playback
				if  (stopRequested) {
					// onVideoPrepared has already started playback, so a deferred stop ends it
					// immediately after.
					videoView.stopPlayback();
				}
			}
		});
		
		// Reset after the listeners are set and before setVideoURI, which triggers preparation for
		// this play.
		prepared = false;
		stopRequested = false;
		videoView.setVideoURI(media.video);
	}
	private void onVideoPrepared(Runnable onAboutToEnd, OnPreparedListener onPreparedListener,
			final MediaPlayer player) {
		// Removes the listener so preparation is handled once per play.
		videoView.setOnPreparedListener(null); 
		
		if (needsZiiFix()) {
			Logger.info("SP_VideoPlayer", "Zii device detected. Trying to fix video view.");
			ViewGroup.MarginLayoutParams newParams = null;
			if (videoView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				// The view's current pixel size replaces its old layout params, centred in a
				// RelativeLayout; other parent layout types are left unchanged.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoView.getWidth(), videoView.getHeight());
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				newParams = params;
			} else if (videoView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				newParams = new LinearLayout.LayoutParams(videoView.getWidth(), videoView.getHeight());
			}
			if (newParams != null) {
				videoView.setLayoutParams(newParams);
				videoView.requestLayout();
			}
		}
		
		if (onPreparedListener != null) {
			onPreparedListener.onPrepared(player);
		} 
		
		if (onAboutToEnd != null) {
			// call 'onAboutToEnd' a configured offset before the video ends
			int duration = Math.max(player.getDuration() - TrainerApplication.getAccountManager().getAboutToEndOffset(), 0);
			if (TrainerApplication.getAppState().isEnabled()) {
				Logger.debug("SP_VideoPlayer","Video duration is " + player.getDuration() + "ms. Will call 'onAboutToEnd' in " + duration + "ms...");
			}
			new Handler().postDelayed(onAboutToEnd, duration);
		}
		
		videoView.requestFocus();
		videoView.start();
		// Runs after start so the still image no longer covers the video.
		resetBackground();
					
		Logger.debug("SP_VideoPlayer", "View size W%d H%d while video is W%d H%d",
				videoView.getWidth(), videoView.getHeight(),
				player.getVideoWidth(), player.getVideoHeight());
	}
	
	private void resetBackground() {
		// clears the background color, drawable and resource
		videoView.setBackgroundColor(0x00000000);
		videoView.setBackgroundDrawable(null);
		// Also removes any background resource, after the color and drawable have been cleared.
		videoView.setBackgroundResource(0);
	}
	
	
	private boolean needsZiiFix() {
		// The layout fix applies only to Zii models below Froyo, while isZiiDevice checks the
		// model alone.
		return Build.MODEL.startsWith("Zii") && Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}
	
	private boolean isZiiDevice(){
		return Build.MODEL.startsWith("Zii");
	}
	

	@Override
	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	@Override
	public void pause() {
		if (videoView.isPlaying())
			videoView.pause();
	}

	@Override
	public void stop() {
		// prepared stays true after completion, so a later stop still calls stopPlayback.
		if (prepared) {
			// if we're ready for playback we'll no need for the stop request flag
			videoView.stopPlayback();
		} else {
			// we set the stop request flag to indicate that we asked the player to stop, so it'll
			// quit as soon as it becomes ready for playback
			stopRequested = true;
		}
	}
}
