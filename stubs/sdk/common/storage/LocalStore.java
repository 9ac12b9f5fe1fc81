package sdk.common.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the maker's local media store: it tells where a media file is on this device. A file
 * Uri is resolved when its file exists; any other Uri is kept as it is.
 */
public class LocalStore {

	public LocalStore() throws IOException {
	}

	/** The Uri to play the media from: null for none or for a file that is not there. */
	public Uri resolve(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath() != null && new File(uri.getPath()).exists() ? uri : null;
		}
		return uri;
	}
}
