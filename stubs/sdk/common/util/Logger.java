package sdk.common.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Stand-in for the maker's logging library (imported under many package names in the first commit).
 * Messages are format strings when arguments follow; a Throwable given as message or last argument
 * is written with its stack trace. The instance set with setInstance does the writing.
 */
public abstract class Logger {

	private static Logger instance = new AndroidLogger();

	public static void setInstance(Logger logger) {
		instance = logger;
	}

	public static Logger getInstance() {
		return instance;
	}

	public static void verbose(String tag, Object message, Object... args) { instance.write(Log.VERBOSE, tag, message, args); }
	public static void trace(String tag, Object message, Object... args) { instance.write(Log.VERBOSE, tag, message, args); }
	public static void debug(String tag, Object message, Object... args) { instance.write(Log.DEBUG, tag, message, args); }
	public static void log(String tag, Object message, Object... args) { instance.write(Log.DEBUG, tag, message, args); }
	public static void logFormatted(String tag, Object message, Object... args) { instance.write(Log.DEBUG, tag, message, args); }
	public static void info(String tag, Object message, Object... args) { instance.write(Log.INFO, tag, message, args); }
	public static void warn(String tag, Object message, Object... args) { instance.write(Log.WARN, tag, message, args); }
	public static void warning(String tag, Object message, Object... args) { instance.write(Log.WARN, tag, message, args); }
	public static void error(String tag, Object message, Object... args) { instance.write(Log.ERROR, tag, message, args); }
	public static void exception(String tag, Object message, Object... args) { instance.write(Log.ERROR, tag, message, args); }
	public static void logException(String tag, Object message, Object... args) { instance.write(Log.ERROR, tag, message, args); }

	/** Builds the text of one entry and hands it to print. */
	protected void write(int priority, String tag, Object message, Object... args) {
		Throwable error = null;
		String text;
		if (message instanceof Throwable) {
			error = (Throwable) message;
			text = String.valueOf(error.getMessage());
		} else {
			text = String.valueOf(message);
		}
		if (args != null && args.length > 0) {
			if (args[args.length - 1] instanceof Throwable) {
				error = (Throwable) args[args.length - 1];
			}
			try {
				text = String.format(text, args);
			} catch (IllegalFormatException e) {
				// a message that is not a format string is written as it is
			}
		}
		if (error != null) {
			text += '\n' + Log.getStackTraceString(error);
		}
		print(priority, tag == null ? "Logger" : tag, text);
	}

	protected abstract void print(int priority, String tag, String text);
}
