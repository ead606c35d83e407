/*
 * Builds the coin-claim JSON body (reason "AdView" plus the ad request id) with org.json. toJson
 * declares JSONException because JSONObject.put does.
 */
package com.daldara.sdk.requests;

import org.json.JSONException;
import org.json.JSONObject;

public class EarnCoinRequestData {
    private String adRequestId;

    public EarnCoinRequestData(String adRequestId) {
        this.adRequestId = adRequestId;
    }

    public String toJson() throws JSONException {
        // JSON nesnesi oluştur
        JSONObject json = new JSONObject();

        // JSON nesnesine verileri ekle
        json.put("reason", "AdView");
        json.put("adRequestId", adRequestId);

        // String formatında döndür
        return json.toString();
    }

}
