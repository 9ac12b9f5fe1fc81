/*
 * Drives the flow engine singleton under Robolectric and checks the intents it starts instead of
 * real screens. at builds an activity whose intent carries a flow id, a stage id and a unit id, as
 * if the engine had opened that stage, so register, canGoBack and goBack read their position from
 * it. The K12 test clears the singleton, loads its own definitions into a new engine, and clears
 * it again when done.
 */
package app.flow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velbetec.speechtrainer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;


/**
 * The engine on the real flow definitions, SP's loaded by its start (the manifest's Application):
 * no screen compiles yet, so each test reads the intent that the engine starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowEngineTest {

	private static final String SP = "com.velbetec.speechtrainer.sp_new_client.ui.";
	private static final String UNIT_ID = "com.velbetec.speechtrainer.sp.KEY_UNIT_ID";

	private final FlowEngine engine = FlowEngine.getInstance();

	/** K12's Application doesn't compile yet: its definitions go into a fresh engine, dropped after. */
	private static void freshEngine() throws Exception {
		// Nulls the private static instance field by reflection, so the next getInstance builds a
		// new engine; any reference taken earlier keeps the old one.
		Field instance = FlowEngine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static Activity at(String flowId, String stageId) {
		Intent intent = new Intent()
				.putExtra("org.tankus.flowengine.FLOW_ID", flowId)
				.putExtra("org.tankus.flowengine.STAGE_ID", stageId)
				.putExtra(UNIT_ID, 7L);
		return Robolectric.buildActivity(Activity.class, intent).setup().get();
	}

	@Test
	public void k12LoginFlowOpensItsFirstStageForResultAndThenRegistration() throws Exception {
		freshEngine();
		FlowEngine engine = FlowEngine.getInstance();
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		engine.loadFlows(main, com.velbetec.speechtrainer.testprep.R.raw.example_ettr_unit_flow_definitions);

		engine.initiateFlow("Login").launch(main, 0);

		// Launching with a request code starts the first stage for a result, so it sits in the
		// shadow's for-result queue with the flow and stage ids as extras.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		assertEquals("com.velbetec.speechtrainer.testprep.ui.K12EmailLoginUiActivity", started.intent.getComponent().getClassName());
		assertEquals("Login", started.intent.getStringExtra("org.tankus.flowengine.FLOW_ID"));
		assertEquals("emailLogin", started.intent.getStringExtra("org.tankus.flowengine.STAGE_ID"));

		// Built from the started intent, so the login screen stands at the emailLogin stage of
		// Login when the launcher for RegisterExtraFields starts from it.
		Activity login = Robolectric.buildActivity(Activity.class, started.intent).setup().get();
		engine.newLauncher("RegisterExtraFields").start(login);
		assertEquals("com.velbetec.speechtrainer.testprep.ui.K12RegisterExtraDataUiActivity",
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Clears the singleton again so the K12 engine is not what later getInstance calls return.
		freshEngine();
	}

	@Test
	public void spMainFlowOpensTheDashboardAndFinishesTheCaller() {
		Activity splash = Robolectric.buildActivity(Activity.class).setup().get();

		// With true, the test expects the splash screen to be finishing once the dashboard is
		// started for result 1.
		engine.initiateFlow("Main", true).launch(splash, 1);

		ShadowActivity.IntentForResult started = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(SP + "SpDashboardFlatUiActivity", started.intent.getComponent().getClassName());
		assertEquals("dashboard", started.intent.getStringExtra("org.tankus.flowengine.STAGE_ID"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void stageButtonOpensItsStageWithTheTransitionsExtrasAndTheStateKeys() {
		Activity intro = at("Main", "doubleAnswerIntro");
		View next = new View(intro);
		next.setId(R.id.next);
		intro.setContentView(next);

		// After register, clicking the view with id next starts the transition it initiates;
		// DOUBLE_DIALOG comes from that transition's extras and the unit id 7 is carried over from
		// the current intent.
		engine.register(intro, null);
		next.performClick();

		Intent started = shadowOf(intro).getNextStartedActivity();
		assertEquals(SP + "SpUnitDialogUiActivity", started.getComponent().getClassName());
		assertEquals("unitDialog", started.getStringExtra("org.tankus.flowengine.STAGE_ID"));
		assertTrue(started.getBooleanExtra("DOUBLE_DIALOG", false));
		assertEquals(7L, started.getLongExtra(UNIT_ID, -1));
	}

	@Test
	public void backReturnsToTheStageBeforeAndFinishesWhereThereIsNone() {
		Activity dialog = at("Main", "unitDialog");
		assertTrue(engine.canGoBack(dialog.getIntent()));

		// From unitDialog, Back reopens the unit menu with exactly CLEAR_TOP and REORDER_TO_FRONT,
		// so an existing menu comes forward instead of a new one stacking, and the pending
		// transition is marked as an exit.
		engine.goBack(dialog);

		Intent started = shadowOf(dialog).getNextStartedActivity();
		assertEquals(SP + "unit_menu.SpUnitMenuUiActivity", started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("org.tankus.flowengine.KEY_PENDING_TRANSITION_SHOULD_EXIT", false));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());

		Activity dashboard = at("Main", "dashboard");
		assertFalse(engine.canGoBack(dashboard.getIntent()));
		// The dashboard has no stage to go back to, so goBack finishes it instead of starting
		// anything.
		engine.goBack(dashboard);
		assertTrue(dashboard.isFinishing());
	}
}
