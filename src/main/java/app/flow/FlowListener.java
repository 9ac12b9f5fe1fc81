/*
 * Base class for flow event callbacks; the no-argument constructor makes a non-blocking listener,
 * which FlowLauncher removes from the engine's list after one stage-entry notification.
 */
package app.flow;

public abstract class FlowListener {
	private boolean active;
	private boolean blocking;

	public abstract void onFlowStarted(String arg0, String arg1, String arg2);
	public abstract void onStageEntered(String arg0, String arg1);

	public FlowListener() {
		this(false);
		active = true;
	}
	
	public FlowListener(boolean blocking) {
		this.blocking = blocking;
		this.active = true;
	}

	public boolean isActive() {
		return active;
	}
	
	boolean isBlocking() {
		return blocking;
	}
	
}
