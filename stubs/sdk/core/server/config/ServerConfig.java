package sdk.core.server.config;

import java.net.URI;

/**
 * Stand-in for the maker's server configuration. The base URL is the setting "server.base.url"
 * (a system property), which points at the stub server on this machine unless set otherwise.
 */
public class ServerConfig {

	public static final String BASE_URL_SETTING = "server.base.url";

	/** The speech recognition server's "host:port"; by default port 5060 on the base URL's host. */
	public static final String SPEECH_SERVER_SETTING = "speech.server";

	private static final ServerConfig INSTANCE = new ServerConfig();

	public static ServerConfig getActive() {
		return INSTANCE;
	}

	public static ServerConfig getDefault() {
		return INSTANCE;
	}

	public String getBaseUrl() {
		return System.getProperty(BASE_URL_SETTING, "http://127.0.0.1:8089");
	}

	public String getSpeechServer() {
		return System.getProperty(SPEECH_SERVER_SETTING, URI.create(getBaseUrl()).getHost() + ":5060");
	}

	public String getClientKey() {
		return System.getProperty("server.client.key", "speechtrainer");
	}
}
