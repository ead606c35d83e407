/*
 * Callbacks for a listener: a data buffer with an amount, errors, ad ID and type, login, service
 * status, audio-ad duration and a Base64 icon.
 */
package com.daldara.sdk.main;

import java.nio.ByteBuffer;

public interface GenericJavaInterface {
    void onSuccess(ByteBuffer dataBuffer, int amount);
    void onError(Exception e);
    void SetAdId(String adId,int adType);
    void onLoginSuccess();
    void onLoginFailed();
    void onServiceOnline();
    void onServiceOffline();
    void onAudioAdDuration(int duration);
    void onIconComplete(String base64Icon);
}
