/*
 * Shows a quiz question's media and gives the user playback controls for it. onCreateView reads
 * the base path, the question and an HTML flag from the arguments, binds the views, and then runs
 * setupMedia, setupControls and showMedia in that order. setupMedia builds file paths from the
 * base path and creates a MediaPlayerController for audio or video. showMedia then loads the HTML,
 * decodes the image and sets visibilities using those paths and the hasTimedMedia flag. The
 * hosting code can attach a Toggleable that is told when playback pauses or starts, and it can
 * call stopPlayback from outside.
 */
package com.velbetec.speechtrainer.testprep.ui.details;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.media.Toggleable;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.media.MediaPlayerController;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.media.MediaType;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;

public class QuizMediaFragment extends Fragment {

	/**
	 * The content's base path, which newInstance keeps in the arguments so it survives a restore.
	 */
	private String basePath;

	/**
	 * Set by setupMedia when the question has audio or video. It decides whether the controller
	 * bar and the progress bar appear, and it keeps the HTML view hidden at first.
	 */
	private boolean hasTimedMedia;
	private boolean showQuizHtml;
	/**
	 * Flipped by the script button. It starts false, so the first press shows the HTML view.
	 */
	private boolean htmlVisible;
	private QuizElement.Question question;

    private FrameLayout mediaSection;
	private RelativeLayout mediaController;
	private VideoView videoView;
	private ProgressBar mediaProgress;
	private WebView htmlView;
	private ImageView imageView;
	
	private Button scriptButton;
	private Button playPauseButton;
	private Button replayButton;
	
	private String imagePath;
	private String audioPath;
	private String videoPath;
	
	/**
	 * Created in setupMedia only for audio or video and null otherwise; stopPlayback checks for
	 * null before using it.
	 */
	private MediaPlayerController mediaPlayer;

	/**
	 * Optional, set through setPlaybackListener. It receives setActive(true) when the user pauses
	 * and setActive(false) when playback starts or restarts.
	 */
	private Toggleable playbackListener;
	
	/**
	 * Stores the content's base path, the serialized question and the HTML flag under the keys
	 * that onCreateView reads back.
	 */
	public static final QuizMediaFragment newInstance(long unitId, QuizElement.Question question, Unit content, boolean showQuizHtml) {
		QuizMediaFragment quiz = new QuizMediaFragment();
		Bundle args = new Bundle();
		args.putString("base_path", content.getBasePath());
		args.putSerializable("quiz", question);
		args.putSerializable("show_quiz_html", showQuizHtml);
		quiz.setArguments(args);
		return quiz;
	}

	private void bindViews(View view) {
		mediaSection = (FrameLayout)view.findViewById(R.id.quiz_media_section);
		mediaController = (RelativeLayout)view.findViewById(R.id.quiz_media_controller);
		mediaProgress = (ProgressBar)view.findViewById(R.id.quiz_media_progress);
		htmlView = (WebView)view.findViewById(R.id.quiz_drawer_web_view);
		imageView = (ImageView)view.findViewById(R.id.quiz_image_view);
		videoView = (VideoView)view.findViewById(R.id.quiz_video_view);
		playPauseButton = (Button)view.findViewById(R.id.quiz_drawer_play_pause);
		scriptButton = (Button)view.findViewById(R.id.quiz_drawer_script);
		replayButton = (Button)view.findViewById(R.id.quiz_drawer_replay);
	}

	private void setupMedia(){
		hasTimedMedia = false;

		if (question.hasMedia() && question.hasMediaType(MediaType.IMAGE) || question.hasMediaType(MediaType.AUDIO) || question.hasMediaType(MediaType.VIDEO)) {

			mediaSection.setVisibility(View.VISIBLE);

			if(question.hasMediaType(MediaType.IMAGE)){
				// Paths are the base path joined directly to the media source with nothing added
				// between them, so any separator must already be part of one of the two.
				imagePath = basePath + question.getMediaByType(MediaType.IMAGE).getSource();
			}

			if(question.hasMediaType(MediaType.AUDIO)){
				hasTimedMedia = true;
				audioPath = basePath + question.getMediaByType(MediaType.AUDIO).getSource();
				mediaPlayer = new MediaPlayerController(getActivity(), audioPath, mediaProgress);
			}

			// If a question has both audio and video, this controller replaces the audio one
			// because it is assigned last.
			if(question.hasMediaType(MediaType.VIDEO)){
				hasTimedMedia = true;
				videoPath = basePath + question.getMediaByType(MediaType.VIDEO).getSource();
				mediaPlayer = new MediaPlayerController(getActivity(), videoView, videoPath, mediaProgress);
			}

            if (hasTimedMedia) {
                mediaController.setVisibility(View.VISIBLE);
            }

		}
	}

	private void showMedia(){

		if(question.hasMedia()) {

			if(question.hasMediaType(MediaType.HTML)){
				String htmlPath = basePath + question.getMediaByType(MediaType.HTML).getSource();
				htmlView.setBackgroundColor(Color.TRANSPARENT);
				htmlView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				htmlView.loadUrl("file://" + htmlPath);
				// With audio or video present, the HTML starts hidden and the script button
				// reveals it. Without them, the HTML shows only when showQuizHtml is true.
				if(hasTimedMedia || !showQuizHtml ) {
					htmlView.setVisibility(View.INVISIBLE);
				} else {
					htmlView.setVisibility(View.VISIBLE);
				}
			}


			if (question.hasMediaType(MediaType.IMAGE)) {
				// Relies on imagePath from setupMedia, which is why setupMedia must run before
				// showMedia.
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				BitmapDrawable d = new BitmapDrawable(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(d);
			}

			if (question.hasMediaType(MediaType.VIDEO) || question.hasMediaType(MediaType.AUDIO)) {
				videoView.setVisibility(View.VISIBLE);
			}

			if(hasTimedMedia){
				mediaProgress.setVisibility(View.VISIBLE);
			}

		}
	}

	private void setupControls() {

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles playback based on the player's own state and switches the button icon to
				// match. Pausing reactivates the listener; starting deactivates it first.
				if(mediaPlayer.isPlaying()){
					playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_play_btn);
					mediaPlayer.pause();
					if(playbackListener != null) {
						playbackListener.setActive(true);
					}
				} else {
					if(playbackListener != null) {
						playbackListener.setActive(false);
					}
					playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_pause_btn);
					mediaPlayer.play();
				}
				
			}
		});	
		
		replayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (playbackListener != null) {
					playbackListener.setActive(false);
				}				
				// After a replay, the icon switches to pause only if the player reports that it is
				// playing; otherwise the current icon stays.
				mediaPlayer.replay();
				if(mediaPlayer.isPlaying()){
					playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_pause_btn);
				}
				
			}
		});	
		
		scriptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows or hides the HTML view independently of the visibility that showMedia
				// chose at start.
				htmlVisible = !htmlVisible;
				int visibility = htmlVisible ? View.VISIBLE : View.INVISIBLE;
				htmlView.setVisibility(visibility);
				
			}
		});		
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.quiz_data_fragment_layout, container, false);
		// Fields must be filled from the arguments before setupMedia and showMedia use question,
		// basePath and showQuizHtml.
		question = (QuizElement.Question)getArguments().getSerializable("quiz");
		showQuizHtml = getArguments().getBoolean("show_quiz_html");
		basePath = getArguments().getString("base_path");
		bindViews(view);
		setupMedia();
		setupControls();
		showMedia();
		return view;
	}

	public void setPlaybackListener(Toggleable listener) {
		this.playbackListener = listener;
	}

	/**
	 * Does nothing when there is no player or it is not playing. Otherwise it rewinds the progress
	 * bar to 0, restores the play icon and stops the player.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaProgress.setProgress(0);
			playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_play_btn);
			mediaPlayer.stop();
		}
	}
	
}
