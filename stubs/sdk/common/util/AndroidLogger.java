package sdk.common.util;

import android.util.Log;

/** Stand-in for the maker's Android log writer: the Logger that writes through android.util.Log. */
public class AndroidLogger extends Logger {

	@Override
	protected void print(int priority, String tag, String text) {
		Log.println(priority, tag, text);
	}
}
