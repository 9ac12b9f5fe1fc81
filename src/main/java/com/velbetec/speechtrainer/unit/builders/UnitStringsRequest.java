package com.velbetec.speechtrainer.unit.builders;

import java.net.URI;

/**
 * The request for one unit's strings in a language.
 */
public class UnitStringsRequest extends DownloadResult {

    private final URI url;

    public UnitStringsRequest(String localeId, long unitId) {
        url = URI.create(new DownloadRequest(localeId, unitId).getUrl());
    }

    public URI getUrl() {
        return url;
    }
}
