/*
 * Reports an audio ad impression by POSTing the campaign and ad unit ids, which
 * AudioAdImpRequestData wraps with device details. The raw response text goes to the callback
 * unchanged.
 */
package com.daldara.sdk.requests;

import android.util.Log;

public class AudioAdImpRequest extends BaseHttpRequest<String> {
    private final AudioAdImpRequestCallback callback;
    private final String adUnitId;
    private final String campaignId;

    public AudioAdImpRequest(AudioAdImpRequestCallback callback, String adUnitId, String campaignId) {
        super(callback);
        this.callback = callback;
        this.adUnitId = adUnitId;
        this.campaignId = campaignId;
    }

    @Override
    protected String buildJsonData(String... params) {
        AudioAdImpRequestData data = new AudioAdImpRequestData(campaignId, adUnitId);
        String json = data.toJson();
        // The full body, including the device and IP fields, is written to the debug log before it
        // is sent.
        Log.d("AudioAdImpRequest", "Sending JSON: " + json);
        return json;
    }

    @Override
    protected String parseResponse(String response) {

        // Any body, even an empty string, counts as success; only a null result reaches onFailed.
        return response;
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    @Override
    protected String getUrl() {
        return "https://api.player.adnet.example/audioAdsImp";
    }
}
