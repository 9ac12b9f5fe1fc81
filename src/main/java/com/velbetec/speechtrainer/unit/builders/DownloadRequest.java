/*
 * Builds the server URL for either the list of unit names or one unit's strings. Both forms join
 * the active server config's base URL, a service path and a URL-encoded lang parameter. The class
 * also inherits DownloadResult's parsing of the response.
 */
package com.velbetec.speechtrainer.unit.builders;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import sdk.core.server.config.ServerConfig;

/**
 * The request for the unit names, or for one unit's strings, in a language.
 */
public class DownloadRequest extends DownloadResult {

    private final String url;

    public DownloadRequest(String localeId) {
        url = ServerConfig.getActive().getBaseUrl() + "/services/units/names?lang=" + encode(localeId);
    }

    public DownloadRequest(String localeId, long unitKey) {
        url = ServerConfig.getActive().getBaseUrl() + "/services/units/" + unitKey + "/strings?lang="
                + encode(localeId);
    }

    private static String encode(String localeId) {
        // A null language id becomes an empty lang value, and spaces encode as plus signs; for
        // example, "pt BR" becomes "pt+BR".
        return URLEncoder.encode(localeId == null ? "" : localeId, StandardCharsets.UTF_8);
    }

    public String getUrl() {
        return url;
    }
}
