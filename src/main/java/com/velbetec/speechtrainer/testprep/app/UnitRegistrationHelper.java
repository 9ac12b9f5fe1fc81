/*
 * Extends the base application helper with this app's startup registrations: it adds three typed
 * state keys to the flow engine and maps four unit types to a builder factory. Both overrides call
 * the base version first and then add their own entries, so the base registrations sit alongside
 * these.
 */
package com.velbetec.speechtrainer.testprep.app;

import android.content.Context;

import com.velbetec.speechtrainer.helper.ApplicationHelper;
import com.velbetec.speechtrainer.testprep.entities.enums.UnitType;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.activity.TaskUnit;
import com.velbetec.speechtrainer.unit.builders.UnitBuilder;
import com.velbetec.speechtrainer.unit.builders.UnitBuilderRegistry;

import app.flow.FlowEngine;
import app.flow.definitions.ExtraDefinition;
import app.flow.extras.ExtraType;

public class UnitRegistrationHelper extends ApplicationHelper
{
	public UnitRegistrationHelper(Context context) 
	{
		super(context);
	}

	@Override
	public void registerStateKeys(Context context) 
	{
		super.registerStateKeys(context);
		// The engine comes from its singleton accessor, so these definitions go into the same
		// instance that other code obtains the same way.
		FlowEngine engine = FlowEngine.getInstance();
	
		// Integer state keys for the task and element of the current activity
		engine.addExtraDefinition(new ExtraDefinition("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_TASK_ID", ExtraType.INT));
		engine.addExtraDefinition(new ExtraDefinition("com.velbetec.speechtrainer.k12.CURRENT_ACTIVITY_ELEMENT_ID", ExtraType.INT));
		engine.addExtraDefinition(new ExtraDefinition("last_in_unit", ExtraType.BOOLEAN));
	}

	@Override
	public void registerUnitBuilders(Context context) {
		super.registerUnitBuilders(context);
		// Registry keys are the enum constant names, for example "ListenV4", so a lookup must use
		// that exact string; all four factories below build through the same TaskUnit.createLoader
		// call and differ only in their key.
		UnitBuilderRegistry.register(UnitType.ListenV4.name(), new UnitBuilderRegistry.UnitBuilderFactory()
		{
			@Override
			public UnitBuilder create(Unit unit)
			{
				return TaskUnit.createLoader(unit);
			}
		});
		UnitBuilderRegistry.register(UnitType.ReadV4.name(), new UnitBuilderRegistry.UnitBuilderFactory()
		{
			@Override
			public UnitBuilder create(Unit unit)
			{
				return TaskUnit.createLoader(unit);
			}
		});
		UnitBuilderRegistry.register(UnitType.WriteV4.name(), new UnitBuilderRegistry.UnitBuilderFactory()
		{
			@Override
			public UnitBuilder create(Unit unit)
			{
				return TaskUnit.createLoader(unit);
			}
		});
		UnitBuilderRegistry.register(UnitType.SpeakV4.name(), new UnitBuilderRegistry.UnitBuilderFactory()
		{
			@Override
			public UnitBuilder create(Unit unit)
			{
				return TaskUnit.createLoader(unit);
			}
		});
	}
}
