/*
 * Shows one listen element of an activity task, then moves the learner to the next element, the
 * next task or the unit menu. onCreate reads the task and element ids from the intent and calls
 * loadElement, findViews, showMedia and showContent in that order. Each of these uses fields the
 * one before it filled: first the element and unit, then the views, then the media paths and the
 * hasAudioOrVideo flag. The media player exists only between onResume and onPause, and the play,
 * replay and script buttons act on it. Time on the screen is counted from onCreate and saved by
 * reportProgress when the user presses back or next.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.enums.UnitType;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.testprep.media.MediaPlayerController;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.media.MediaType;
import com.velbetec.speechtrainer.unit.v4.pojos.ActivityTask;
import com.velbetec.speechtrainer.unit.v4.pojos.Element;
import com.velbetec.speechtrainer.unit.v4.pojos.ListenElement;

import app.flow.FlowEngine;

public class K12ListenUiActivity extends SpUiActivityBase
{
	/**
	 * Taken once when the class is initialised and returned by getRequestCode for every instance.
	 */
	public static final int listenRequestCode = SpUiActivityBase.nextRequestCode();

	@Override
	protected int getLayoutId()
	{
		return R.layout.listen_layout;
	}


	@Override
	protected String getLogTag()
	{
		return "SP_ST _Listen";
	}


	@Override
	protected int getRequestCode()
	{
		return listenRequestCode;
	}


	@Override
	public void onBackPressed()
	{
		// Progress is saved before super.onBackPressed closes the screen, so leaving by back also
		// records the listening time.
		reportProgress();
		super.onBackPressed();
	}

	/**
	 * Parsed from the unit's type name in onCreate; onNextClicked pairs it with the next element
	 * to pick the screen class.
	 */
	private UnitType unitType;
	private ActivityTask activityTask;
	/**
	 * Both ids come from the intent extras and are -1 when absent; onNextClicked adds one to them
	 * to find what follows.
	 */
	private int elementId;
	private int taskId;
	private ListenElement listenElement;
	private TextView titleView;
	private FrameLayout mediaSection;
	private RelativeLayout mediaController;
	private ScrollView htmlSection;
	private ProgressBar mediaProgress;
	private VideoView videoView;
	private Button scriptButton;
	private Button replayButton;
	private Button playPauseButton;
	private WebView webView;
	private ImageView imageView;
	/**
	 * Becomes true when an HTML script is loaded; the script button flips it and shows or hides
	 * the web view to match.
	 */
	private boolean htmlVisible;
	private Unit unitContent;
	private MediaPlayerController mediaPlayer;
	private ProgressDatabase progressStore;
	private double startTimeSeconds;
	/**
	 * Set by showMedia; decides whether onResume builds a player and whether the controller and
	 * progress bar are shown.
	 */
	private boolean hasAudioOrVideo;
	/**
	 * Each path is the unit base path plus the media source, built in showMedia; showContent
	 * decodes imagePath, and onResume hands the audio or video path to the player.
	 */
	private String imagePath;
	private String audioPath;
	private String videoPath;

	private void findViews()
	{
		titleView = (TextView)findViewById(R.id.unit_name);
		mediaSection = (FrameLayout)findViewById(R.id.quiz_media_section);
		mediaController = (RelativeLayout)findViewById(R.id.quiz_media_controller);
		htmlSection = (ScrollView)findViewById(R.id.quiz_html_section);
		mediaProgress = (ProgressBar)findViewById(R.id.quiz_media_progress);
		webView = (WebView)findViewById(R.id.quiz_drawer_web_view);
		imageView = (ImageView)findViewById(R.id.quiz_image_view);
		videoView = (VideoView)findViewById(R.id.quiz_video_view);
		playPauseButton = (Button)findViewById(R.id.quiz_drawer_play_pause);
		scriptButton = (Button)findViewById(R.id.quiz_drawer_script);
		replayButton = (Button)findViewById(R.id.quiz_drawer_replay);
	}


	private void showMedia()
	{
		titleView.setText(activityTask.getTitle());

		hasAudioOrVideo = false;
		// By Java precedence the hasMedia check binds only to the image test, so audio or video
		// alone also opens the media section.
		if (listenElement.hasMedia() && listenElement.hasMediaType(MediaType.IMAGE) || listenElement.hasMediaType(MediaType.AUDIO) || listenElement.hasMediaType(MediaType.VIDEO))
		{
			mediaSection.setVisibility(View.VISIBLE);

			// Each media type is checked on its own, so one element can set several paths at once.
			if (listenElement.hasMediaType(MediaType.IMAGE))
			{
				imagePath = unitContent.getBasePath()+listenElement.getMediaByType(MediaType.IMAGE).getSource();
			}

			if (listenElement.hasMediaType(MediaType.AUDIO))
			{
				hasAudioOrVideo = true;

				audioPath = unitContent.getBasePath()+listenElement.getMediaByType(MediaType.AUDIO).getSource();
			}

			if (listenElement.hasMediaType(MediaType.VIDEO))
			{
				hasAudioOrVideo = true;
				videoPath = unitContent.getBasePath()+listenElement.getMediaByType(MediaType.VIDEO).getSource();
			}

			if (hasAudioOrVideo)
			{
				mediaController.setVisibility(View.VISIBLE);
			}
		}
	}


	private void loadElement()
	{
		// The element is looked up by the task and element ids read in onCreate, so this must run
		// after they are set.
		TaskUnit u = (TaskUnit)getTaskUnit();
		listenElement = (ListenElement)u.getActivityTask(taskId).getElement(elementId);
		unitContent = getTaskUnit().unit;
		// Kept for reportProgress, which needs it whenever the screen is left.
		progressStore = ((K12TrainerApplication)getApplication()).checkVersionUpgrade();
	}


	private void reportProgress()
	{
		Category category = getCategory();
		long unitId = getTaskUnit().unit.id;
		// The field holds the start time in milliseconds; the elapsed time is saved in
		// seconds, e.g. start 1,000,000 ms and now 1,045,500 ms gives 45.5.
		double elapsedSeconds = ((double)System.currentTimeMillis() - startTimeSeconds)/1000;
		progressStore.saveListenScore(category.getId(), unitId, taskId, ActivityType.listen, elapsedSeconds);
	}


	/**
	 * Reads imagePath and hasAudioOrVideo, so it must run after showMedia; each media type that is
	 * present turns on its own view, so HTML, image and video can show together.
	 */
	private void showContent()
	{
		if (listenElement.hasMedia())
		{
			if (listenElement.hasMediaType(MediaType.HTML))
			{
				scriptButton.setVisibility(View.VISIBLE);
				scriptButton.setEnabled(true);
				String htmlPath = unitContent.getBasePath()+listenElement.getMediaByType(MediaType.HTML).getSource();
				// Colour 0 has alpha 0, which leaves the page background transparent.
				webView.setBackgroundColor(0x00000000);
				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				// htmlPath is an absolute file path, so the file scheme prefix turns it into a
				// local file URL.
				webView.loadUrl("file://"+htmlPath);
				// The script starts out shown, so the first tap on the script button hides it.
				htmlVisible = true;
				htmlSection.setVisibility(View.VISIBLE);
				htmlSection.setBackgroundColor(0x00000000);
			}

			if (listenElement.hasMediaType(MediaType.IMAGE))
			{
				// decodeFile returns null when the file can't be decoded.
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(drawable);
			}

			if (listenElement.hasMediaType(MediaType.VIDEO))
			{
				videoView.setVisibility(View.VISIBLE);
			}

			if (hasAudioOrVideo)
			{
				mediaProgress.setVisibility(View.VISIBLE);
			}
		}
	}


	private void bindButtons()
	{
		// The icon shows what the next tap will do: the play icon while paused, the pause icon
		// while playing.
		playPauseButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mediaPlayer.isPlaying())
						{
							playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_play_btn);
							mediaPlayer.pause();
						} else
						{
							playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_pause_btn);
							mediaPlayer.play();
						}
					}
				});

		replayButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// After restart the pause icon is set only if the player reports that it
						// is playing; otherwise the icon stays as it was.
						mediaPlayer.restart();
						if (mediaPlayer.isPlaying())
						{
							playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_pause_btn);
						}
					}
				});

		scriptButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Only the web view's visibility changes; the surrounding HTML section
						// stays visible.
						htmlVisible = !htmlVisible;
						int visibility = htmlVisible ? View.VISIBLE : View.INVISIBLE;
						webView.setVisibility(visibility);
					}
				});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		runWithCallback(extrasCopier);
		super.onCreate(savedInstanceState);

		// -1 is used when the extra is absent.
		taskId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
		elementId = getIntent().getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
		unitType = UnitType.getTypeByName(((TaskUnit)getTaskUnit()).unit.type);
		activityTask = ((TaskUnit)getTaskUnit()).getActivityTask(taskId);

		// Stored in milliseconds; reportProgress saves the elapsed seconds since then.
		startTimeSeconds = System.currentTimeMillis();
		loadElement();
		findViews();
		showMedia();
		bindButtons();
		showContent();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Elements without audio or video have no player
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// The player is built here and released in onPause. When an element has both audio and
		// video, the video is played.
		if (hasAudioOrVideo)
		{
			if (listenElement.hasMediaType(MediaType.VIDEO))
			{
				mediaPlayer = new MediaPlayerController(this, videoView, videoPath, mediaProgress);
			}
			else
			{
				mediaPlayer = new MediaPlayerController(this, audioPath, mediaProgress);
			}
			// The player was just rebuilt, so every resume resets the button to the play icon.
			playPauseButton.setBackgroundResource(R.drawable.quiz_drawer_play_btn);
		}
	}


	/**
	 * Example: on element 2 of task 3, element 3 of the same task is looked up first; if it
	 * exists, its screen starts and the callback writes element id 3 into the target intent.
	 * Otherwise task 4 of the unit is looked up: if it is absent, the unit menu opens and the
	 * method returns; if not, task 4's element 1 starts with element id 1 stored and the callback
	 * writing task id 4.
	 */
	public void onNextClicked(View v)
	{
		reportProgress();
		FlowEngine.FlowLauncher launcher = null;
		FlowEngine.FlowCallback callback = null;
		Element elementValue = K12TrainerApplication.createAppSettings().getActivityTask(taskId).getElement(elementId+1);

		if (elementValue != null)
		{
			Class<?> activityClass = K12TrainerApplication.getActivityClass(unitType, elementValue);
			launcher = FlowEngine.getInstance().newLauncher(activityClass);
			callback = new FlowEngine.FlowCallback()
			{
				@Override
				public void onFlowStarted(String stageId, String whichEmulator, String id, Intent sourceIntent, Intent targetIntent)
				{
					int stepElementId = sourceIntent.getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
					// -1 means the source intent carried no element id, and then the target is
					// left unchanged.
					if (stepElementId != -1)
					{
						targetIntent.putExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", stepElementId+1);
					}
				}
			};
		}
		else
		{
			ActivityTask activityTask = K12TrainerApplication.createAppSettings().getActivityTask(unitContent, taskId+1);
			if (activityTask == null)
			{
				FlowEngine.getInstance().newNamedLauncher("unitMenu").start(this);
				return;
			}

			Class<?> activityClass = K12TrainerApplication.getActivityClass(unitType, activityTask.getElement(1));
			launcher = FlowEngine.getInstance().newLauncher(activityClass);
			// The next task opens on element 1, the same element used to choose its screen class.
			launcher.storeInt("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", 1);
			callback = new FlowEngine.FlowCallback()
			{
				@Override
				public void onFlowStarted(String stageId, String whichEmulator, String id, Intent sourceIntent, Intent targetIntent)
				{
					int stepTaskId = sourceIntent.getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
					if (stepTaskId != -1)
					{
						targetIntent.putExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", stepTaskId+1);
					}
				}
			};
		}

		// Both launcher and callback are set here, because the only branch that leaves them null
		// returns early.
		launcher.startWithCallback(this, callback);
	}

	// Passes the following element id on to the next screen
	private FlowEngine.FlowCallback extrasCopier = new FlowEngine.FlowCallback()
	{

		@Override
		public void onFlowStarted(String flowId, String stageId,
								  String initializerId, Intent source, Intent target)
		{
			int currElementId = source
					.getIntExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID",
							-1);
			// -1 marks a missing extra, and then no element id is written; otherwise, for example,
			// source element 2 gives target element 3.
			if (currElementId != -1)
			{
				target.putExtra("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", currElementId + 1);
			}
		}

	};


}
