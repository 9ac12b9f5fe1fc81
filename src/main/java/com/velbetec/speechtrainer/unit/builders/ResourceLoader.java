package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.network.HttpStatusException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sdk.core.util.http.HttpRequest;

/**
 * Reads a unit's text files and the texts the server serves.
 */
public class ResourceLoader {

    /** The text at a file: or http: address. */
    public static String load(URI uri) throws IOException, HttpStatusException {
        if ("file".equals(uri.getScheme())) {
            return read(new File(uri));
        }
        HttpRequest.Response response = new HttpRequest(uri.toString(), HttpRequest.Method.GET).execute();
        if (response.getStatus() >= 400) {
            throw new HttpStatusException(response.getStatus(), uri.toString());
        }
        return response.getBody();
    }

    /** The text of a file of a unit's folder. */
    public static String load(String basePath, String fileName) throws IOException {
        return read(new File(basePath, fileName));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
