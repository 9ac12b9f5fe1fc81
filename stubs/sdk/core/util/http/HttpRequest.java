package sdk.core.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import sdk.common.util.Logger;

/**
 * Stand-in for the maker's HTTP helper: one request through HttpURLConnection. Parameters go into the
 * query of a GET and into a form body of a POST; the client key goes in the header "Client-Key".
 */
public class HttpRequest {

	public enum Method { GET, POST }

	/** The status and body of an answer. */
	public static class Response {
		private final int status;
		private final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public int getStatus() {
			return status;
		}

		public String getBody() {
			return body;
		}
	}

	private final String url;
	private final Method method;
	private final StringBuilder params = new StringBuilder();
	private String tag = "HttpRequest";
	private String clientKey;

	public HttpRequest(String url, Method method) {
		this.url = url;
		this.method = method;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public void addParam(String name, String value) {
		if (params.length() > 0) {
			params.append('&');
		}
		params.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}

	public Response execute() throws IOException {
		String target = method == Method.GET && params.length() > 0 ? url + "?" + params : url;
		Logger.debug(tag, "%s %s", method, url);
		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		try {
			connection.setRequestMethod(method.name());
			if (clientKey != null) {
				connection.setRequestProperty("Client-Key", clientKey);
			}
			if (method == Method.POST) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(params.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream stream = in) {
					stream.transferTo(body);
				}
			}
			return new Response(status, body.toString(StandardCharsets.UTF_8));
		} finally {
			connection.disconnect();
		}
	}
}
