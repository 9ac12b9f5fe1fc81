/*
 * Shows one resource element of a task: an HTML file from the unit's folder in a WebView, plus the
 * unit image when the element carries image media. The task and element ids come from intent
 * extras. Time on screen is counted from onStart, and logUsage records it whenever the user leaves
 * by back or by the next button. onNextClicked moves to the next element of the same task, else to
 * element 1 of the next task, else to the unit menu.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.enums.UnitType;
import com.velbetec.speechtrainer.testprep.logging.ProgressDatabase;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.media.MediaType;
import com.velbetec.speechtrainer.unit.v4.pojos.ActivityTask;
import com.velbetec.speechtrainer.unit.v4.pojos.Element;
import com.velbetec.speechtrainer.unit.v4.pojos.ResourceElement;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.flow.FlowEngine;
import app.flow.FlowEngine.FlowCallback;
import app.flow.FlowEngine.FlowLauncher;

public class K12ResourceUiActivity extends SpUiActivityBase {
	private WebView webView;

	private ImageView imageView;
	private Unit unitInfo;
	private int taskId;
	private int elementId;
	private UnitType unitType;
	
	/**
	 * The request code for the activity
	 */
	public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();
    private ProgressDatabase usageLogger;
	
	/**
	 * Given to runWithCallback before super.onCreate; when a flow starts, it copies the previous
	 * intent's element id plus one into the new intent, so element 2 leads to element 3, and it
	 * writes nothing when the id is absent (-1).
	 */
	private FlowCallback resultListener = new FlowCallback() {
		@Override
		public void onFlowStarted(String activityClassName, String action,
				String condition, Intent previousActivityIntent, Intent newActivityIntent) {
			int id;
			id = previousActivityIntent.getIntExtra(
					"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
			if (id != -1)
				newActivityIntent.putExtra(
						"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", id + 1);
		}
	};

	/**
	 * Reset on every onStart, so after leaving and returning the logged duration covers only the
	 * latest visit.
	 */
	private long startTime;
	
	@Override
	protected int getLayoutId() {
		return R.layout.resource_layout;
	}

	@Override
	protected String getLogTag() {
		return "SP_ST _Resource";
	}

    @Override
    protected int getRequestCode() {
        return ACTIVITY_ID;
    }

	@Override
	public void onBackPressed() {
		logUsage();
		super.onBackPressed();
	}

	private void logUsage() {
		// Milliseconds converted to fractional seconds; a start at 10000 ms and a press at 25500
		// ms give 15.5.
		double duration = (System.currentTimeMillis() - startTime) / 1000.0;

        // The database comes from checkVersionUpgrade each time, so the field only holds the
        // object last used.
        usageLogger = ((K12TrainerApplication) getApplication()).checkVersionUpgrade();
        usageLogger.saveListenScore(getCategory().getId(),
                unitInfo.id,
                taskId,
                K12TrainerApplication.getSkillType(unitType),
                duration);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so the callback is in place before the base activity
		// finishes its setup.
		runWithCallback(resultListener);

		super.onCreate(savedInstanceState);

		webView = (WebView) findViewById(R.id.web_view);
		// Both ids default to -1 when the extra is missing; the lookups below cast their results
		// without checking, so a missing extra or an element that is not a ResourceElement fails
		// here.
		taskId = getIntent().getIntExtra(
				"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", -1);
		elementId = getIntent().getIntExtra(
				"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", -1);
		ActivityTask task = ((TaskUnit) getUnit()).getActivityTask(taskId);
		ResourceElement resourceElement = (ResourceElement) task
				.getElement(elementId);
		unitInfo = getUnit().unit;		
		unitType = UnitType.getTypeByName(unitInfo.type);
		// Show image to resource element
		if(resourceElement.hasMediaType(MediaType.IMAGE)) {
			imageView = (ImageView) findViewById(R.id.image_resource);
			// This local UnitProgress hides the Unit field of the same name inside the block; the
			// image URL is read from its unit.
			UnitProgress unitInfo = getUnit();
			RequestCreator requestCreator = Picasso.get().load(unitInfo.unit.imageUrl);
			requestCreator.placeholder(R.drawable.unit_missing_image);
			requestCreator.into(imageView);
		}
		else {
			// Without image media the whole image area is collapsed, not just left empty.
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.image_resource_layout);
	        linearLayout.setVisibility(View.GONE);
			
		}

		// The element's HTML location is appended directly to the unit's base path, and the result
		// is loaded as a file URL.
		String resourceFilesDirectoryPath = unitInfo.getBasePath() + resourceElement.getHtmlResourceLocation();

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_NONE, null);
		String url = "file://" + resourceFilesDirectoryPath;
		webView.loadUrl(url);
		webView.reload();
	}

	public void onNextClicked(View v) {
		logUsage();

		// Looks up element id plus one in the same task; a null result means this was the task's
		// last element.
		Element element = K12TrainerApplication.createAppSettings()
				.getActivityTask(taskId).getElement(elementId + 1);
		FlowEngine engine = FlowEngine.getInstance();
		FlowLauncher launcher;
		FlowCallback resultListener;

		if (element != null) {
			Class<?> activityClass = K12TrainerApplication.getActivityClass(
					unitType, element);
			launcher = engine.newLauncher(activityClass);
			resultListener = new FlowCallback() {
				@Override
				public void onFlowStarted(String activityClassName, String action,
						String condition, Intent previousActivityIntent, Intent newActivityIntent) {
					int id;
					id = previousActivityIntent
							.getIntExtra(
									"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID",
									-1);
					if (id != -1)
						newActivityIntent.putExtra(
								"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID",
								id + 1);
				}
			};

		}

		else {
			// Tasks are assumed to be numbered consecutively, so task 3 is followed by task 4.
			ActivityTask nextTask = K12TrainerApplication.createAppSettings()
					.getActivityTask(unitInfo, taskId + 1);

			if (nextTask == null) {
				// The unit menu is opened without a callback, and the method returns before the
				// launcher below is used.
				engine.newLauncherForKey("unitMenu").start(this);
				return;
			} else {
				Class<?> activityClass = K12TrainerApplication.getActivityClass(
						unitType, nextTask.getElement(1));

				launcher = engine.newLauncher(activityClass);
				// A new task always starts at element 1, and its callback advances the task id
				// rather than the element id, turning 3 into 4.
				launcher.storeInt("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", 1);

				resultListener = new FlowCallback() {
					@Override
					public void onFlowStarted(String activityClassName, String action,
							String condition, Intent previousActivityIntent, Intent newActivityIntent) {
						int id;
						id = previousActivityIntent
								.getIntExtra(
										"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID",
										-1);
						if (id != -1)
							newActivityIntent.putExtra(
									"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID",
									id + 1);
					}
				};
			}

		}
		// Both branches that reach this line assign launcher and resultListener.
		launcher.startWithCallback(this, resultListener);
	}
	@Override
	protected void onStart(){
		super.onStart();
		startTime = System.currentTimeMillis();
	}
}
