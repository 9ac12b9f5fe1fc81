package sdk.core.server.config;

/**
 * Stand-in for the maker's server configuration. The base URL is the setting "server.base.url"
 * (a system property), which points at the stub server on this machine unless set otherwise.
 */
public class ServerConfig {

	public static final String BASE_URL_SETTING = "server.base.url";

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

	public String getClientKey() {
		return System.getProperty("server.client.key", "speechtrainer");
	}
}
