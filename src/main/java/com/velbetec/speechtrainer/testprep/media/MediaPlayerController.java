/*
 * Plays either a video in a VideoView or an audio file through a MediaPlayer. The audio mode also
 * keeps a background thread that pushes the playback percentage to a progress bar. The constructor
 * fixes the mode, and start, pause, stop and restart then branch on it, with a state field
 * deciding that start after stop reloads from the beginning. The progress thread and release both
 * lock on the controller, so the player cannot be freed while the thread reads it. Call release
 * when done so the player and the thread end.
 */
package com.velbetec.speechtrainer.testprep.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.VideoView;

import sdk.common.util.Logger;

public class MediaPlayerController {

    private Context context;
    private Uri videoUri;
    private Uri audioUri;
    private VideoView videoView;
    private ProgressBar progressBar;
    private MediaPlayer player;
    private String audioPath;
    private MediaType mediaType = MediaType.VIDEO;
    private final String tag = MediaPlayerController.class.getSimpleName();
    private PlaybackState state = PlaybackState.NOT_STARTED;
    /**
     * Only the audio mode uses this runnable; setupSource replaces it, and start hands it to a new
     * thread.
     */
    private ProgressRunnable progressRunnable = new ProgressRunnable();
    /**
     * Not started here; interrupting it before it starts has no effect, so the first start() can
     * interrupt it harmlessly.
     */
    private Thread progressThread = new Thread(progressRunnable);

    private enum PlaybackState {
        RUNNING, STOPPED, PAUSED, NOT_STARTED
    }

    private enum MediaType {
        VIDEO, AUDIO
    }

    // Updates the progress bar with the audio position once a second, until its thread is interrupted.
    private class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            // An interrupt ends the loop at the next sleep.
            while (true) {
                // The lock is shared with release(), so the player is either still live or already
                // null when read here.
                synchronized (MediaPlayerController.this) {
                    if (player != null) {
                        int duration = player.getDuration();
                        int currentPos = player.getCurrentPosition();
                        int percentage = 0;
                        if (duration > 0) {
                            // For example, 30000 ms into a 120000 ms track gives 30000 * 100 /
                            // 120000 = 25. Integer division rounds down, and a zero or unknown
                            // duration leaves 0.
                            percentage = currentPos * 100 / duration;
                        }
                        progressBar.setProgress(percentage);
                    } else {
                        progressBar.setProgress(0);
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.error(tag, "Crashed while trying to set the progress bar thread to sleep");
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * The video mode creates no MediaPlayer, so the audio calls on player are not used here.
     */
    public MediaPlayerController(Context context, VideoView videoView, String videoUri, ProgressBar progressBar) {
        this.context = context;
        this.videoView = videoView;
        this.videoUri = Uri.parse(videoUri);
        this.progressBar = progressBar;
        setupSource(mediaType);

    }

    /**
     * MediaPlayer.create returns null when it cannot load the source. start, pause and isPlaying
     * then do nothing or report false.
     */
    public MediaPlayerController(Context context, String audioUri, ProgressBar progressBar) {
        this.mediaType = MediaType.AUDIO;
        this.context = context;
        this.audioPath = audioUri;
        this.audioUri = Uri.parse(audioUri);
        this.progressBar = progressBar;
        setupSource(mediaType);
    }

    private void setupSource(MediaType type) {
        switch (type) {
            case VIDEO:
                videoView.setVideoURI(videoUri);
                break;

            case AUDIO:
                player = MediaPlayer.create(context, audioUri);
                progressRunnable = new ProgressRunnable();
                break;

            default:
                break;
        }
    }

    /**
     * Reports the audio player, or the video view in video mode, which has no player.
     */
    public boolean isPlaying() {
        return mediaType == MediaType.AUDIO ? player != null && player.isPlaying() : videoView.isPlaying();
    }

    public void pause() {
        switch (mediaType) {
            case AUDIO:
                if (player != null) {
                    player.pause();
                }
                break;

            case VIDEO:
                videoView.pause();
                break;

            default:
                break;
        }
        state = PlaybackState.PAUSED;
    }

    public void start() {
        // After stop() the player needs a reset and prepare before it can play again, so that path
        // is handed to restart().
        if (state.equals(PlaybackState.STOPPED)) {
            restart();
            return;
        } else {
            switch (mediaType) {
                case AUDIO:
                    if (player == null) {
                        return;
                    }
                    player.start();
                    // Ends any earlier progress thread before a new one starts, so only one thread
                    // updates the bar. An interrupt that misses the sleep stays set and ends the
                    // loop at the next sleep.
                    progressThread.interrupt();
                    progressThread = new Thread(progressRunnable);
                    progressThread.start();
                    break;

                case VIDEO:
                    videoView.requestFocus();
                    videoView.start();
                    break;

                default:
                    break;
            }
        }
        state = PlaybackState.RUNNING;
    }

    /**
     * Reloads the audio from audioPath and plays it from the beginning. In video mode the video
     * is loaded again and started. A failed reload is logged and leaves the state STOPPED.
     */
    public void restart() {
        switch (mediaType) {
            case AUDIO:
                try {
                    // A null player makes reset throw, which the catch below handles like a failed
                    // prepare.
                    player.reset();
                    player.setDataSource(audioPath);
                    player.prepare();
                    // Leave the stopped state so start() plays instead of restarting again.
                    state = PlaybackState.RUNNING;
                    start();
                } catch (Exception e) {
                    Logger.error(tag, "Failed to prepare media player to replay audio file");
                    state = PlaybackState.STOPPED;
                    return;
                }
                break;

            case VIDEO:
                videoView.setVideoURI(videoUri);
                videoView.requestFocus();
                videoView.start();
                break;

            default:
                break;
        }
        state = PlaybackState.RUNNING;
    }

    /**
     * Frees the audio player, or the video view's; the progress bar then stays at 0.
     */
    public void release() {
        if (mediaType == MediaType.AUDIO) {
            // The interrupt is sent first, so the thread stops at its next sleep while the lock is
            // taken to null out and free the player.
            progressThread.interrupt();
            synchronized (this) {
                MediaPlayer released = player;
                player = null;
                if (released != null) {
                    released.release();
                }
            }
        } else {
            videoView.stopPlayback();
        }
    }

    public void stop() {
        // Only a running player is stopped; from paused or not started the state is just marked
        // STOPPED, so the next start() still reloads through restart().
        if (state.equals(PlaybackState.RUNNING)) {
            switch (mediaType) {
                case AUDIO:
                    player.stop();
                    break;

                case VIDEO:
                    videoView.stopPlayback();
                    break;

                default:
                    break;
            }
        }
        state = PlaybackState.STOPPED;
    }

    /** The quiz media panel's name for start(). */
    public void play() {
        start();
    }

    /** The quiz media panel's name for restart(). */
    public void replay() {
        restart();
    }
}
