package sdk.common.util;

/**
 * Stand-in for the maker's per-feature log: entries go through Logger under the tag "FEATURE" plus
 * the feature id. Calls without a feature id use the one named by the last begin.
 */
public final class FeatureLog {

	private static String current = "";

	private FeatureLog() {
	}

	public static void begin(String feature) {
		current = feature;
		Logger.info(tag(feature), "begin");
	}

	public static void log(String message) { Logger.log(tag(current), message); }
	public static void print(String message) { Logger.info(tag(current), message); }
	public static void log(String feature, String message) { Logger.log(tag(feature), message); }
	public static void logEntry(String feature) { Logger.debug(tag(feature), "entered"); }
	public static void trace(String feature) { Logger.trace(tag(feature), "trace"); }
	public static void logException(String feature) { Logger.error(tag(feature), "exception"); }
	public static void verbose(String feature, String message) { Logger.verbose(tag(feature), message); }
	public static void debug(String feature, String message) { Logger.debug(tag(feature), message); }
	public static void info(String feature, String message) { Logger.info(tag(feature), message); }
	public static void warn(String feature, String message) { Logger.warn(tag(feature), message); }
	public static void warning(String feature, String message) { Logger.warn(tag(feature), message); }
	public static void error(String feature, String message) { Logger.error(tag(feature), message); }

	private static String tag(String feature) {
		return "FEATURE" + feature;
	}
}
