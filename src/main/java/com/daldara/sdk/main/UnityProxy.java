/*
 * Wraps the Unity-side implementation of GenericJavaInterface so Java code can call back into the
 * game. Each notify method forwards to the stored callback, or logs an error when it is null;
 * getCallback hands out the raw reference, which skips that check.
 */
package com.daldara.sdk.main;

import android.util.Log;

import java.nio.ByteBuffer;

public class UnityProxy {
    /**
     * Implemented on the Unity side; PluginInstance calls onSuccess, setAdId, onLoginSuccess and
     * onLoginFailed on it directly through getCallback.
     */
    public interface GenericJavaInterface {
        void onServiceOnline();
        void onAudioDownloaded(ByteBuffer byteBuffer);
        void onAudioPlaybackComplete();
        void onSuccess(ByteBuffer byteBuffer, int adViewId);
        void onLoginSuccess();
        void onLoginFailed();
        void setAdId(String adId, int adViewId);
        void lowerGameAudio(float volume);
        void restoreGameAudio();
        void onIconComplete(String iconUrl);
        void onAudioAdDuration(int duration);
    }

    /**
     * Public and mutable, so it can be replaced after construction; a null value, including one
     * passed to the constructor, is tolerated only by the notify methods.
     */
    public GenericJavaInterface Callback;

    public UnityProxy(GenericJavaInterface gji) {
        Callback = gji;
    }

    /**
     * Callers of this getter must handle a null callback themselves.
     */
    public GenericJavaInterface getCallback() {
        return Callback;
    }

    public void notifyServiceOnline() {
        if (Callback != null) {
            Callback.onServiceOnline();
        } else {
            Log.e("UnityProxy", "Callback not set. Unable to notify service online.");
        }
    }

    /**
     * Only the buffer is forwarded, since onAudioDownloaded takes no view id.
     */
    public void notifyAudioAdsDownload(ByteBuffer audioData, int adViewId) {
        if (Callback != null) {
            Callback.onAudioDownloaded(audioData);
        } else {
            Log.e("UnityProxy", "Callback not set. Unable to notify success.");
        }
    }

    public void notifySuccess(ByteBuffer imageData, int adViewId) {
        if (Callback != null) {
            Callback.onSuccess(imageData, adViewId);
        } else {
            Log.e("UnityProxy", "Callback not set. Unable to notify success.");
        }
    }

    public void notifyLoginSuccess() {
        if (Callback != null) {
            Callback.onLoginSuccess();
        } else {
            Log.e("UnityProxy", "Callback not set. Unable to notify login success.");
        }
    }

    public void notifyLoginFailed() {
        if (Callback != null) {
            Callback.onLoginFailed();
        } else {
            Log.e("UnityProxy", "Callback not set. Unable to notify login failed.");
        }
    }

    public void notifySetAdId(String adId, int adViewId) {
        if (Callback != null) {
            Callback.setAdId(adId, adViewId);
        } else {
            Log.e("UnityProxy", "Callback not set. Unable to set ad ID.");
        }
    }
}
