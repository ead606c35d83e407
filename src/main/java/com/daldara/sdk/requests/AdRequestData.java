/*
 * Turns one ad request into a JSON string. It uses the ad unit id and size given to the
 * constructor, plus device, network and screen details read from DeviceInfo on each toJson call.
 */
package com.daldara.sdk.requests;

import com.google.gson.JsonObject;
import com.daldara.sdk.core.DeviceInfo;

public class AdRequestData {
    private String adId;
    private String sizex;
    private String sizey;

    /**
     * The adUnitId argument is kept in adId and sent under the adUnitId key; the width and height
     * strings are sent as given.
     */
    public AdRequestData(String adUnitId, String sizex, String sizey) {
        this.adId = adUnitId;
        this.sizex = sizex;
        this.sizey = sizey;
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("adSizeHeight", sizey);
        json.addProperty("adSizeWidth", sizex);
        json.addProperty("adUnitId", adId);
        // The cast picks the String overload of addProperty, because a bare null would match
        // several overloads and not compile. advertisingId and tagId are always sent as null.
        json.addProperty("advertisingId", (String) null);
        json.addProperty("deviceId", DeviceInfo.getDevice());
        json.addProperty("deviceMake", DeviceInfo.getDeviceBrand());
        json.addProperty("deviceModel", DeviceInfo.getDeviceModel());
        json.addProperty("deviceOsName", "Android");
        json.addProperty("deviceOsVersion", DeviceInfo.getDeviceOS());
        json.addProperty("deviceType", DeviceInfo.getDeviceType());
        json.addProperty("tagId", (String) null);
        json.addProperty("userAgent", DeviceInfo.getUserAgent());
        json.addProperty("connectionType", DeviceInfo.getNetworkType());
        json.addProperty("language", DeviceInfo.getLanguage());
        json.addProperty("ip", DeviceInfo.getIpAddress());
        json.addProperty("w", String.valueOf(DeviceInfo.getWidth()));
        json.addProperty("h", String.valueOf(DeviceInfo.getHeight()));
        return json.toString();
    }
}
