/*
 * Asks the ad middleware for ads by POSTing a JSON body built by AdRequestData and decoding the
 * reply with Gson into a list of Ads. BaseHttpRequest runs the call off the main thread and sends
 * a non-empty list to onComplete and anything else to onFailed.
 */
package com.daldara.sdk.requests;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.daldara.sdk.core.Ads;

import java.lang.reflect.Type;
import java.util.List;

public class AdRequest extends BaseHttpRequest<List<Ads>> {
    private final AdRequestCallback callback;
    private final String adId;
    private final String sizex;
    private final String sizey;

    public AdRequest(AdRequestCallback callback, String adId, String sizex, String sizey) {
        super(callback);
        this.callback = callback;
        this.adId = adId;
        this.sizex = sizex;
        this.sizey = sizey;
    }

    @Override
    protected String buildJsonData(String... params) {
        AdRequestData data = new AdRequestData(adId, sizex, sizey);
        return data.toJson();
    }

    @Override
    protected List<Ads> parseResponse(String response) throws Exception {
        Gson gson = new Gson();

        // The anonymous TypeToken keeps the generic List<Ads> type so Gson builds Ads elements.
        Type listType = new TypeToken<List<Ads>>() {}.getType();
        List<Ads> ads = gson.fromJson(response, listType);

        // Throwing here makes the base class return null, so a body of [] or null ends in
        // onFailed.
        if (ads == null || ads.isEmpty()) {
            throw new Exception("Empty or invalid response");
        }
        return ads;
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
        return "https://middleware.adnet.example/ads";
    }
}
