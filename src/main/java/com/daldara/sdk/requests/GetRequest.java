/*
 * Performs a plain GET on the URL passed as the first execute argument, sending the DeviceInfo
 * user agent. It reports back on the main thread through its own callback, which, unlike
 * HttpRequestCallback, passes an Exception on failure. Only a 200 reply counts as success, and the
 * body is returned as one string.
 */
package com.daldara.sdk.requests;

import android.os.AsyncTask;
import android.util.Log;

import com.daldara.sdk.core.DeviceInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequest extends AsyncTask<String, Void, String> {
    private static final String TAG = "SimpleGetRequest";

    public interface GetRequestCallback {
        void onComplete(String response);
        void onFailed(Exception e);
    }

    private final GetRequestCallback callback;
    /**
     * Set on the background thread when an exception is caught and read in onPostExecute. It stays
     * null when the status is not 200.
     */
    private Exception error;

    public GetRequest(GetRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // At least one argument is required: params[0] is read before the try block, so an empty
        // call never reaches onFailed.
        String urlString = params[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            Log.d("User-Agent",DeviceInfo.getUserAgent());
            connection.setRequestProperty("User-Agent", DeviceInfo.getUserAgent());
            // The connect and read timeouts are 10000 ms each; hitting either throws, and the
            // exception is reported through error.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Lines are joined without separators, so line breaks in the body are dropped.
                    response.append(responseLine);
                }
                br.close();
                return response.toString();

            } else {
                Log.e(TAG, "GET request failed - Response Code: " + responseCode);

            }

        } catch (Exception e) {
            Log.e(TAG, "Error in GET request", e);
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && callback != null) {
            callback.onComplete(result);
        } else if (callback != null) {
            // A status other than 200 leaves error null, so the callback receives a generic
            // Exception instead.
            callback.onFailed(error != null ? error : new Exception("No response or error in GET request"));
        }
    }
}
