/*
 * Fetches one message and its link from the message server with a single HTTP GET and keeps them
 * for the getters. Until fetch succeeds both getters return empty strings. A fetch that throws
 * leaves whatever an earlier fetch stored.
 */
package com.mirotra.model.remote;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the message server for a message for this app's version, language and package. The server
 * is set by the system property message.server.
 */
public class MessageClient {
    private String message = "";
    private String link = "";

    public void fetch(int versionCode, String language, String packageName) throws IOException {
        // Uri.Builder encodes each query value; e.g. version 42, language "en" and package "a.b"
        // give the default URL plus ?version=42&lang=en&package=a.b.
        String url = Uri.parse(System.getProperty("message.server", "http://localhost:8765/message")).buildUpon()
                .appendQueryParameter("version", Integer.toString(versionCode))
                .appendQueryParameter("lang", language)
                .appendQueryParameter("package", packageName)
                .build().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // For an error status, getInputStream throws IOException, so such replies reach the caller
        // as failures rather than as empty messages.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            // The whole body is buffered before parsing. Wrapping JSONException in IOException
            // gives callers one failure type, and a missing "message" or "link" key becomes an
            // empty string.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            message = json.optString("message", "");
            link = json.optString("link", "");
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }
}
