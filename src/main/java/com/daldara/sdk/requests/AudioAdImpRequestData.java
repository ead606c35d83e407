/*
 * Builds the JSON body for an audio ad impression. It holds the campaign and ad unit ids, a fixed
 * 200 by 200 ad size, and device, network and screen details read from DeviceInfo when toJson
 * runs.
 */
package com.daldara.sdk.requests;

import com.google.gson.JsonObject;
import com.daldara.sdk.core.DeviceInfo;

public class AudioAdImpRequestData {
    private String campaignId;
    private String adUnitId;
    private String sizex;
    private String sizey;

    /**
     * This constructor takes campaignId first and adUnitId second, the reverse of
     * AudioAdImpRequest's constructor, so callers must keep this order.
     */
    public AudioAdImpRequestData(String campaignId, String adUnitId) {
        this.campaignId = campaignId;
        this.adUnitId = adUnitId;
        // Both size fields are fixed to the string "200". Unlike AdRequestData, no advertisingId
        // or tagId keys are written.
        this.sizex = String.valueOf(200);
        this.sizey = String.valueOf(200);
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("campaignId", campaignId);
        json.addProperty("adUnitId", adUnitId);
        json.addProperty("adSizeHeight", sizey);
        json.addProperty("adSizeWidth", sizex);
        json.addProperty("deviceId", DeviceInfo.getDevice());
        json.addProperty("deviceMake", DeviceInfo.getDeviceBrand());
        json.addProperty("deviceModel", DeviceInfo.getDeviceModel());
        json.addProperty("deviceOsName", "Android");
        json.addProperty("deviceOsVersion", DeviceInfo.getDeviceOS());
        json.addProperty("deviceType", DeviceInfo.getDeviceType());
        json.addProperty("userAgent", DeviceInfo.getUserAgent());
        json.addProperty("connectionType", DeviceInfo.getNetworkType());
        json.addProperty("language", DeviceInfo.getLanguage());
        json.addProperty("ip", DeviceInfo.getIpAddress());
        json.addProperty("w", String.valueOf(DeviceInfo.getWidth()));
        json.addProperty("h", String.valueOf(DeviceInfo.getHeight()));
        return json.toString();
    }
}
