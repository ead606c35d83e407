/*
 * Runs one HTTP request on an AsyncTask. doInBackground builds the connection from the subclass's
 * URL, method, content type and headers, writes the body from buildJsonData as UTF-8 and hands the
 * reply to parseResponse. onPostExecute then calls onComplete for a non-null result, or onFailed
 * for null, which is what any caught exception becomes.
 */
package com.daldara.sdk.requests;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseHttpRequest<T> extends AsyncTask<String, Void, T> {
    private final HttpRequestCallback<T> callback;

    public BaseHttpRequest(HttpRequestCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    protected T doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getUrl());
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod(getRequestMethod());
            connection.setRequestProperty("Content-Type", getContentType());
            // The method and headers must be set before getOutputStream, which opens the
            // connection. setDoOutput is what allows a request body to be written at all.
            connection.setDoOutput(true);

            setAdditionalHeaders(connection);

            String jsonData = buildJsonData(params);

            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonData.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            // For HTTP error statuses getInputStream throws, so a 4xx or 5xx reply is caught below
            // and reported as a failure.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Each line is trimmed and joined with no separator, so line breaks in the
                    // body are lost before parsing.
                    response.append(responseLine.trim());
                }
                return parseResponse(response.toString());
            }

        } catch (Exception e) {
            Log.e("BaseHttpRequest", "Error in HTTP request", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(T result) {
        if (result != null) {
            callback.onComplete(result);
        } else {
            callback.onFailed();
        }
    }

    protected abstract String getUrl();
    protected abstract String getRequestMethod();
    protected abstract String getContentType();
    protected abstract String buildJsonData(String... params) throws Exception;
    protected abstract T parseResponse(String response) throws Exception;

    protected void setAdditionalHeaders(HttpURLConnection connection) {
        // To be overridden
    }
}
