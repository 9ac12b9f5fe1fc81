/*
 * Unit menu that, for a unit of the TaskUnit kind, draws one tile per pre-activity task and defers
 * to the base menu otherwise. getLayoutId captures the unit, and onCreate then loads its tasks,
 * hands them to the application and reads colors and alpha. setupTiles uses those values to mark
 * each tile locked or open and, for open tiles, to launch the first element of the chosen task
 * through the flow engine.
 */
package com.velbetec.speechtrainer.testprep.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.SpUnitMenuUiActivity;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.testprep.entities.enums.UnitType;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.v4.pojos.ActivityTask;
import com.velbetec.speechtrainer.unit.v4.pojos.PreActivityTask;
import com.velbetec.speechtrainer.unit.v4.pojos.UnitTasks;

import app.flow.FlowEngine;
import app.flow.FlowEngine.FlowLauncher;

import java.util.List;

public class K12UnitMenuUiActivity extends SpUnitMenuUiActivity {
	private int textColor;
	private int lockedAlpha;
	private UnitType unitType;
	private Class<?> nextActivityClass;
	private UnitProgress unitProvider;
	/**
	 * Assigned in onCreate; setupTiles reads it for a TaskUnit, so it must be set before tiles are
	 * built.
	 */
	private UnitTasks unitTasks;

	@Override
	protected int getLayoutId() {
		// unitProvider is set only here. onCreate and setupTiles read it, so this
		// must have run before them.
		unitProvider = getUnit();
		if (unitProvider instanceof TaskUnit) {
			return R.layout.k12_unit_menu_layout;
		} else {
			return R.layout.unit_menu_layout;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setupTiles() {
		if (unitProvider instanceof TaskUnit) {

			List<PreActivityTask> preActivityTasks = unitTasks
					.getPreActivityTasks();
			int size = preActivityTasks.size();
			Unit unit = getUnit().unit;
			String unitPath = unit.getBasePath();
			// Tile buttons are found by their tag, the index as a string, so the layout must hold
			// a tagged button for every pre-activity task.
			for (int i = 0; i < size; i++) {
				PreActivityTask task = preActivityTasks.get(i);
				boolean taskIsLast = (i == size - 1);

				// A locked task is opened once the task that locks it has been done
				boolean containedIn = true;
				if (task.hasLocker()) {
					int taskId = task.getLockedByTaskId();

					// Open when the ids recorded for this unit include the locking task's id as a
					// value; a task with no locker is always open.
					containedIn = ((K12TrainerApplication)this.getApplication()).checkVersionUpgrade()
							.getTaskIdsForUnit(unit.id).containsValue(taskId);
				}

				Button v = (Button) tileTable
						.findViewWithTag(String.valueOf(i));
				Bitmap bm = BitmapFactory.decodeFile(unitPath
						+ task.getIconPath());
				int drawableSize = getResources().getInteger(
						R.integer.button_drawable_size);
				int padding = getResources().getInteger(
						R.integer.unit_menu_padding);
				// Every icon is scaled to a square of button_drawable_size, whatever its file
				// size.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm,
						drawableSize, drawableSize, true);
				Drawable drawable = new BitmapDrawable(getResources(),
						scaledBitmap);
				// Locked tiles are faded and made unclickable, but stay visible.
				if (!containedIn) {
					drawable.setAlpha(lockedAlpha);
					v.setBackgroundResource(R.drawable.chocolate_button_locked);
					v.setTextColor(textColor);
					v.setClickable(false);
				} else {
					v.setBackgroundResource(R.drawable.chocolate_button);
					v.setTextColor(getResources().getColor(R.color.white));
					// Copied to a final local so the click listener can capture it.
					final boolean lastInUnit = taskIsLast;
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tile's tag is the zero-based index, so tag "0" opens task 1.
							int taskId = Integer.parseInt(v.getTag().toString());
							taskId++;
							ActivityTask nextTask = ((TaskUnit) getUnit())
									.getActivityTask(taskId);
							// Only element 1 is prepared, because every task is entered at its
							// first element.
							K12TrainerApplication.prepareElement(nextTask.getElement(1));
							nextActivityClass = K12TrainerApplication
									.getActivityClass(unitType,
											nextTask.getElement(1));
							FlowLauncher launcher = FlowEngine.getInstance().newLauncher(
									nextActivityClass);
							launcher.storeInt(
									"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID",
									nextTask.getId());
							launcher.storeInt(
									"com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID",
									1);
							// Tells the launched activity whether this tile is the last one in the
							// list.
							launcher.storeBoolean("last_in_unit",
									lastInUnit);
							launcher.start((Activity) v.getContext());
						}
					});
				}
				v.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable,
						null);
				v.setVisibility(View.VISIBLE);
				v.setPadding(padding, 0, padding, 0);
				v.invalidate();
			}

		} else
			super.setupTiles();

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (unitProvider instanceof TaskUnit) {
			// The content view is set again here with the task layout after the base onCreate has
			// run.
			setContentView(R.layout.k12_unit_menu_layout);
			unitTasks = ((TaskUnit) unitProvider).getTasks();

			// The tasks are also handed to the application, so code outside this activity can
			// reach them.
			K12TrainerApplication.setUnitTasks(unitTasks);
			unitType = UnitType.getTypeByName(((TaskUnit) unitProvider).unit.type);
			textColor = getResources().getColor(
					R.color.chocolate_menu_text_color);
			lockedAlpha = getResources().getInteger(
					R.integer.unit_menu_blocked_drawable_chocolate_alpha);
		}
	}

}
