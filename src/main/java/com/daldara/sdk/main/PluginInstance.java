/*
 * Bridges a Unity game to the ad service: Unity hands over its Activity and a UnityProxy, then
 * calls login, image-ad and audio-ad methods, and results flow back through the proxy's callback.
 * An image ad runs adRequest, then onResponseDone, which fires tracking GETs and starts the image
 * download; a successful download requests a coin and passes PNG bytes to Unity. Per-view state
 * lives in adRequestIds and viewAds, keyed by adViewId, while the login token sits in the static
 * API.authToken. Audio playback goes through AudioAdDownloader and its static mediaPlayer, which
 * the pause, resume, close and scene-unload methods act on.
 */
package com.daldara.sdk.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daldara.sdk.core.API;
import com.daldara.sdk.core.AccessToken;
import com.daldara.sdk.core.Ads;
import com.daldara.sdk.requests.AdRequest;
import com.daldara.sdk.requests.AdRequestCallback;
import com.daldara.sdk.requests.AudioAdImpRequest;
import com.daldara.sdk.requests.AudioAdImpRequestCallback;
import com.daldara.sdk.requests.AudioAdImpResponse;
import com.daldara.sdk.requests.EarnCoinRequest;
import com.daldara.sdk.requests.EarnCoinRequestCallback;
import com.daldara.sdk.requests.GetRequest;
import com.daldara.sdk.requests.LoginRequest;
import com.daldara.sdk.requests.LoginRequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

public class PluginInstance {
    /**
     * Set by each constructor call, so it refers to the most recently created instance.
     */
    public static PluginInstance instance;
    /**
     * Static, so every instance shares it; setUnityProxy and loadJSONFromAsset read it, so
     * receiveUnityActivity must run before them.
     */
    private static Activity unityActivity;

    /**
     * Tasks listed here are cancelled and the list emptied by sceneUnloaded; nothing in this class
     * adds to it.
     */
    public List<AsyncTask> asyncTasks = new ArrayList<>();
    private UnityProxy unityProxy;
    private List<String> loadedAds = new ArrayList<>();
    /**
     * Ad per view id, stored by onResponseDone; a present entry blocks adRequest for that view
     * until an image download error removes it.
     */
    private Map<Integer, Ads> viewAds = new HashMap<>();
    /**
     * Ad id per view id, written when a response arrives; onResponseDone ignores any view without
     * an entry.
     */
    private Map<Integer, String> adRequestIds = new HashMap<>();
    private boolean isServiceOnline = false;
    private boolean operationIsRunning = false;
    /**
     * Created in setUnityProxy; sceneUnloaded, closeAd and the checkAudioAds response all
     * dereference it, so the proxy must be set first.
     */
    AudioAdDownloader audioAdDownloader;
    private Timer timer;

    public PluginInstance() {
        instance = this;
    }

    public void receiveUnityActivity(Activity activity) {
        unityActivity = activity;
        Log.i("PluginInstance", "Received Unity activity: " + unityActivity);
    }

    public static Activity getUnityActivity() {
        return unityActivity;
    }

    public void setUnityProxy(UnityProxy proxy) {
        Log.i("PluginInstance", "Unity proxy: " + proxy);
        unityProxy = proxy;
        // The downloader is handed the activity stored at this moment.
        audioAdDownloader = new AudioAdDownloader(unityProxy, unityActivity);
    }

    public void onResponseDone(List<Ads> ads, int adViewId) {
        if (!adRequestIds.containsKey(adViewId)) {
            Log.i("PluginInstance", "Ad request already processed");
            return;
        }
        // Only the first ad of the list is used; an empty list makes get(0) throw.
        Ads ad = ads.get(0);
        String adId = adRequestIds.get(adViewId);

        // Stored before the image download starts, so the download callback can find the ad by
        // adViewId. This also makes adRequest refuse further requests for this view, until the
        // image download fails.
        viewAds.put(adViewId, ad);
        Log.d("PluginInstance", "tracking length: " + (ad.tracking != null ? ad.tracking.size() : 0));
        // Each tracking URL gets its own fire-and-forget GET whose result is only logged.
        if (ad.tracking != null && !ad.tracking.isEmpty()) {
            for (String trackingUrl : ad.tracking) {
                sendTrackingRequest(trackingUrl);
            }
        }

        Log.i("PluginInstance", "Image URL: " + ad.image);
        downloadImageFromPath(ad.image, adViewId);
        // Unity learns the ad id right after the download is started, whether or not the download
        // later succeeds.
        unityProxy.getCallback().setAdId(adId, adViewId);
    }

    private void sendTrackingRequest(String trackingUrl) {
        GetRequest getRequest = new GetRequest(new GetRequest.GetRequestCallback() {
            @Override
            public void onComplete(String response) {
                Log.i("PluginInstance", "Tracking URL response: " + response);
            }

            // Tracking failures are dropped without any log entry.
            @Override
            public void onFailed(Exception e) {
            }
        });

        getRequest.execute(trackingUrl);
    }

    /**
     * Feeds a bundled JSON asset, which must hold an array of ads, through the same path as a live
     * response under view id 1, so the image download, coin request and Unity callbacks run
     * without the ad server.
     */
    public void testLoadJSONAndCallOnResponseDone() {
        String json = loadJSONFromAsset("dummy_ad_response.json");
        if (json == null) {
            Log.e("PluginInstance", "Failed to load dummy JSON");
            return;
        }
        Log.d("TESTTTTTT", json);

        try {
            Gson gson = new Gson();
            Ads[] adsArray = gson.fromJson(json, Ads[].class);
            List<Ads> adsList = Arrays.asList(adsArray);

            // Registers view 1 the way adRequest's callback does; without it onResponseDone would
            // return early.
            adRequestIds.put(1, adsList.get(0).adId); // Use the first adId from the list

            // Throws if the first ad has no tracking list; the catch below then logs it and
            // onResponseDone is skipped.
            Log.d("PluginInstance", "Ads list size: " + adsList.get(0).tracking.size());

            // Call onResponseDone with the parsed data
            onResponseDone(adsList, 1);
        } catch (Exception e) {
            Log.e("PluginInstance", "Error parsing dummy JSON", e);
        }
    }

    public String loadJSONFromAsset(String filename) {
        String json = null;
        try (InputStream is = unityActivity.getAssets().open(filename)) {
            // The asset is read into one buffer sized by available() and decoded as UTF-8; an
            // IOException returns null, which the caller checks.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Log.e("PluginInstance", "Error loading JSON from asset", ex);
            return null;
        }
        return json;
    }

    /**
     * On success the bitmap is PNG-encoded, a coin is requested, and then Unity receives the
     * bytes. Download errors are logged and free the view for a later request; Unity is not told.
     */
    public void downloadImageFromPath(String path, int adViewId) {
        ImageDownloader downloader = new ImageDownloader(new ImageDownloader.OnImageDownloadListener() {
            @Override
            public void onImageDownloaded(Bitmap bitmap) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] image = stream.toByteArray();

                loadedAds.add(String.valueOf(viewAds.get(adViewId)));
                Log.i("PluginInstance", "Image downloaded: " + viewAds.get(adViewId) + " ID: " + adViewId);

                // requireNonNull throws if the view's entry was removed before this callback ran;
                // the coin request is made before Unity gets the image.
                earnCoinRequest(Objects.requireNonNull(viewAds.get(adViewId)).adId);
                unityProxy.getCallback().onSuccess(ByteBuffer.wrap(image), adViewId);
            }

            @Override
            public void onError(Exception e) {
                Log.e("PluginInstance", "Error downloading image", e);
                // Removing the entry lets adRequest accept a new request for this view.
                viewAds.remove(adViewId);
            }
        }, false);

        downloader.execute(path);
    }

    public void loginRequest(String username , String password) {
        try {
            LoginRequest request = new LoginRequest(new LoginRequestCallback() {
                @Override
                public void onComplete(AccessToken response) {
                    Log.i("PluginInstance", "Login response received");
                    try {
                        // The token goes into a static field that earnCoinRequest checks before
                        // any coin request.
                        API.authToken = response.access_token;
                        Log.i("PluginInstance", "Auth token received");
                        unityProxy.getCallback().onLoginSuccess();
                    } catch (Exception e) {
                        unityProxy.getCallback().onLoginFailed();
                    }
                }
                @Override
                public void onFailed() {
                    unityProxy.getCallback().onLoginFailed();
                }
            }, username, password);

            request.execute();
        } catch (Exception e) {
            Log.e("PluginInstance", "Error in login request", e);
        }
    }

    private void earnCoinRequest(String adId) {
        Log.i("PluginInstance", "EarnCoinRequest initiated");
        // Without a login token no coin is requested and nothing reaches Unity.
        if (API.authToken == null) {
            Log.i("PluginInstance", "Auth token is null");
            return;
        }

        EarnCoinRequest request = new EarnCoinRequest(new EarnCoinRequestCallback() {
            @Override
            public void onComplete(String response) {
                Log.i("PluginInstance", "EarnCoin response: " + response);
                // Entries are removed by ad id, and only on success.
                loadedAds.remove(adId);
            }

            @Override
            public void onFailed() {
                Log.e("PluginInstance", "EarnCoin request failed");
            }
        }, adId);

        request.execute();
    }

    /**
     * Two gates precede the network call: the limiter's per-ad-id rate check, then the per-view
     * check against viewAds.
     */
    public void adRequest(String adId, int adViewId, int screenWidth, int screenHeight) {
        if (!AdRequestLimiter.canRequestAd(adId)) {
            // The wait is treated as milliseconds and integer-divided by 1000, so 4500 is logged
            // as 4 seconds.
            Log.d("PluginInstance", "Ad request denied for ID: " + adId +
                    ". Wait for " + (AdRequestLimiter.getTimeUntilNextRequest(adId) / 1000L) +
                    " more seconds.");
            return;
        }

        if (viewAds.containsKey(adViewId)) {
            Log.i("PluginInstance", "Ad request already processed");
            return;
        }

        Log.d("PluginInstance", "Ad request initiated " + adId);

        // The callback captures adViewId so the response is tied to the requesting view; width and
        // height are sent as decimal strings, e.g. 1080 becomes "1080".
        AdRequest request = new AdRequest(new AdRequestCallback() {
            @Override
            public void onComplete(List<Ads> response) {
                // Registered only on success and right before onResponseDone, which requires this
                // entry: the id of the first ad, as testLoadJSONAndCallOnResponseDone registers it.
                adRequestIds.put(adViewId, response.get(0).adId);
                onResponseDone(response, adViewId);
            }

            @Override
            public void onFailed() {
                // A failure stores nothing, so the same view may request again once the limiter
                // allows it.
                Log.e("PluginInstance", "Ad request failed");
            }
        }, adId, String.valueOf(screenWidth), String.valueOf(screenHeight));

        request.execute();
    }

    public void checkAudioAds(String adId) {
        Log.i("PluginInstance", "checkAudioAds initiated");
        // The ad id is appended as a raw path segment.
        String requestURL = "https://api.player.daldara.net/audioAdsCheck/" + adId;

        GetRequest getRequest = new GetRequest(new GetRequest.GetRequestCallback() {
            @Override
            public void onComplete(String response) {
                Log.d("SimpleGetRequest", "Response: " + response);
                try {
                    Gson gson = new Gson();
                    // campaignId, files.audioFileSlug, files.logoFileSlug, audioDelayTime and
                    // audioLoopDelayTime are all required; a missing one throws into the catch, so
                    // no download starts and Unity hears nothing.
                    JsonObject jsonObject = JsonParser.parseString(response).getAsJsonObject();

                    String campaignId = jsonObject.get("campaignId").getAsString();

                    JsonObject filesObject = jsonObject.getAsJsonObject("files");

                    String audioFileSlug = filesObject.get("audioFileSlug").getAsString();
                    String logoFileSlug = filesObject.get("logoFileSlug").getAsString();
                    int audioDelayTime = jsonObject.get("audioDelayTime").getAsInt();
                    int audioLoopDelayTime = jsonObject.get("audioLoopDelayTime").getAsInt();
                    AudioAdImpResponse audioResponse = new AudioAdImpResponse(campaignId, audioFileSlug, logoFileSlug, audioDelayTime, audioLoopDelayTime);

                    // The parsed values pass through AudioAdImpResponse and reach the downloader
                    // together with the requested ad id.
                    audioAdDownloader.downloadAdAssets(audioResponse.getAudioFileSlug(),audioResponse.getLogoFileSlug(),audioResponse.getCampaignId(),adId,audioResponse.getAudioDelayTime(),audioResponse.getAudioLoopDelayTime());

                } catch (Exception e) {
                    Log.e("SimpleGetRequest", "Error parsing JSON", e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                Log.e("SimpleGetRequest", "GET request failed", e);
            }
        });

        getRequest.execute(requestURL);
    }
    
    /**
     * Sends the impression and only logs the outcome; no callback reaches Unity.
     */
    public void audioAdImpRequest(String adUnitId, String campaignId) {
        Log.d("PluginInstance", "AudioAdImpRequest initiated");

        AudioAdImpRequest request = new AudioAdImpRequest(new AudioAdImpRequestCallback() {
            @Override
            public void onComplete(String response) {
                Log.d("PluginInstance", "AudioAdImpRequest response: " + response);
            }

            @Override
            public void onFailed() {
                Log.e("PluginInstance", "AudioAdImpRequest failed");
            }
        }, adUnitId , campaignId);

        request.execute();
    }

    private void stopTimer() {
        // Nulling the field makes repeated calls do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void onDestroy() {
        stopTimer();
    }
    
    private void cancelAllAsyncTasks() {
        for (AsyncTask task : asyncTasks) {
            // cancel(true) allows interrupting running tasks; finished and null entries are
            // skipped, and the list is emptied either way.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        asyncTasks.clear();
    }
    
    public void sceneUnloaded() {
        Log.d("PluginInstance", "Scene unloaded");
        cancelAllAsyncTasks();
        audioAdDownloader.stopAllHandlers();
        // The static player shared with AudioAdDownloader is stopped only while playing, then
        // released and nulled so pauseAudio, resumeAudio and closeAd skip it.
        if (AudioAdDownloader.mediaPlayer != null) {
            if (AudioAdDownloader.mediaPlayer.isPlaying()) {
                AudioAdDownloader.mediaPlayer.stop();
            }
            AudioAdDownloader.mediaPlayer.release();
            Log.d("PluginInstance", "MediaPlayer released");
            AudioAdDownloader.mediaPlayer = null;
        }
    }

    public void pauseAudio() {
        Log.d("PluginInstance", "Pause audio");
        if (AudioAdDownloader.mediaPlayer != null) {
            AudioAdDownloader.mediaPlayer.pause();
        }
    }

    public void resumeAudio() {
        Log.d("PluginInstance", "Resume audio");
        if (AudioAdDownloader.mediaPlayer != null) {
            // On a paused MediaPlayer, start() resumes from the paused position.
            AudioAdDownloader.mediaPlayer.start();
        }
    }

    public void closeAd() {
        Log.d("PluginInstance", "Close ad");
        if (AudioAdDownloader.mediaPlayer != null) {
            AudioAdDownloader.mediaPlayer.stop();
            AudioAdDownloader.mediaPlayer.release();
            AudioAdDownloader.mediaPlayer = null;
        }

        // Runs even when no player exists, so the downloader's own close step always executes.
        audioAdDownloader.closeAd();
    }
}
