/*
 * Claims a coin reward for a viewed ad. It POSTs reason "AdView" and the ad request id with a
 * bearer token, and passes the raw reply text to the callback.
 */
package com.daldara.sdk.requests;

import com.google.gson.JsonObject;
import com.daldara.sdk.core.API;

import java.net.HttpURLConnection;

public class EarnCoinRequest extends BaseHttpRequest<String> {
    private final EarnCoinRequestCallback callback;
    private final String adId;

    public EarnCoinRequest(EarnCoinRequestCallback callback,String adId) {
        super(callback);
        this.callback = callback;
        this.adId = adId;
    }

    @Override
    protected String buildJsonData(String... params) {
        // Builds the same two-key body as EarnCoinRequestData, but with Gson's JsonObject, so no
        // checked exception is thrown.
        JsonObject json = new JsonObject();
        json.addProperty("reason", "AdView");
        json.addProperty("adRequestId", adId);
        return json.toString();
    }


    @Override
    protected String parseResponse(String response) {

        return response;
    }

    @Override
    protected void setAdditionalHeaders(HttpURLConnection connection) {
        // API.authToken is read when the request runs in the background, not when the request
        // object is created.
        connection.setRequestProperty("Authorization", "Bearer " + API.authToken);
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
        return "https://api.player.adnet.example/coins";
    }
}
