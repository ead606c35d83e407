/*
 * Converts between a JSON object carrying an access_token field and this class, using a fresh Gson
 * each way.
 */
package com.daldara.sdk.core;

import com.google.gson.Gson;

public class AccessToken {

    public String access_token;

    public static AccessToken fromJson(String json) {
        return new Gson().fromJson(json, AccessToken.class);
    }

    public String toString() {
        return new Gson().toJson(this);
    }

}
