package com.velbetec.speechtrainer.unit.v4.pojos;

import sdk.common.util.Logger;

import org.simpleframework.xml.core.Persister;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Parses XML responses with Simple XML, despite its name. The last response text and result stay
 * on the instance, and each call replaces them.
 */
public class JsonResponseConverter implements Converter {
	private static final String    TAG = "c";

	private Class<?>               mClazz;
	private String                 mResponseText       = null;
	private Object                 mResponseResult;

	public JsonResponseConverter(Class<?> clazz) {
		this.mClazz = clazz;
	}

	/**
	 * Reads the whole stream as text, appending a line separator after each line.
	 */
	public static String fromStream(InputStream in) throws IOException {
		// No charset is given, so the platform default charset decodes the body.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder out = new StringBuilder();
		// Each line ends with the platform separator, including the last one; an empty stream
		// gives "".
		String newLine = System.getProperty("line.separator");
		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line);
			out.append(newLine);
		}
		return out.toString();
	}

	/**
	 * in here we should convert the raw bytes of
	 * the response into a POJO object
	 */
	@Override
	public Object fromBody(TypedInput body, Type type) {
		mResponseResult = null;
		try {
			// The raw text is kept before parsing, so getResponseText() still returns it when
			// parsing fails.
			mResponseText = fromStream(body.in());
			// The target class comes from the constructor; the type argument is ignored.
			mResponseResult = new Persister().read(mClazz, mResponseText);
		} catch (Exception e) {
			// Exceptions are caught here and never reach the caller.
			Logger.error(TAG, String.format(
					"An error has occured while trying to desirialize server response\n" +
					"Exception details -\n" +
					"%s",
                    e.getMessage()
            ));
		}

		return mResponseResult;
	}

	public String getResponseText() {
		return mResponseText;
	}

	@Override
	public TypedOutput toBody(Object object) {
		// not needed, this class only reads xml responses
		return null;
	}
}
