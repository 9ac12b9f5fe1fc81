package sdk.common.tracking;

import java.util.ArrayList;
import java.util.List;

import sdk.common.util.Logger;

/**
 * Stand-in for the maker's analytics client: keeps the events it is given, in order, and logs them.
 * The callers' several method names all report one event.
 */
public class AnalyticsTracker {

	/** One reported event: its name, label and value (either may be null). */
	public static class Event {
		public final String name;
		public final String label;
		public final Long value;

		Event(String name, String label, Long value) {
			this.name = name;
			this.label = label;
			this.value = value;
		}
	}

	private final List<Event> events = new ArrayList<Event>();

	public synchronized void trackEvent(Object event, Object label, Number value) {
		Event e = new Event(String.valueOf(event), label == null ? null : String.valueOf(label),
				value == null ? null : value.longValue());
		events.add(e);
		Logger.debug("AnalyticsTracker", "%s %s %s", e.name, e.label, e.value);
	}

	public void track(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void logEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void reportEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void trackActionEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void trackMiscEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void trackMetric(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void trackPurchaseAction(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void logPurchaseEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void logClickEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void logCloseEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }
	public void trackLabeledEvent(Object event, Object label, Number value) { trackEvent(event, label, value); }

	public void trackScreen(String screenName) {
		trackEvent("Screen", screenName, null);
	}

	/** The events reported so far, oldest first. */
	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}
}
