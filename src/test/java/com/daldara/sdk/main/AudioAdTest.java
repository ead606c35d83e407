/*
 * The server answers /audioAdsCheck/<unit> with campaign-<unit>, a 3-second WAV, a 400 by 200
 * logo, a delay of 2 s and a loop delay of 3 s. These tests follow that campaign through the
 * events the game gets, the files the plug-in writes and the static AudioAdDownloader.mediaPlayer.
 * While next and awaitLog wait, Game runs the looper's clock five times faster than real time, so
 * those delays pass well within their 20 s limit.
 */
package com.daldara.sdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Base64;

import com.daldara.sdk.requests.GetRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 6, 8 and 9: audio ads from the stand-in's campaigns, their controls and the scene's end. */
@RunWith(RobolectricTestRunner.class)
public class AudioAdTest {
    @Test
    public void audioAdPlaysWithItsIconAndImpressionThenLoops() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("audio-unit");
        // The icon reaches the game as a Base64 string of PNG bytes.
        byte[] png = Base64.decode((String) game.next("onIconComplete")[0], Base64.DEFAULT);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Fitting the 400 by 200 logo into 250 gives 250 by 125 with bands about 62 pixels high,
        // so y 20 and y 230 fall in the bands and y 125 in the logo.
        assertEquals(250, icon.getWidth());
        assertEquals(250, icon.getHeight());
        // The stand-in's logo is twice as wide as it is high: white bands above and below it.
        assertEquals(Color.WHITE, icon.getPixel(125, 20));
        assertNotEquals(Color.WHITE, icon.getPixel(125, 125));
        assertEquals(Color.WHITE, icon.getPixel(125, 230));
        // 3 is the WAV's length in seconds: Game reports its 24000 frames at 8000 Hz to
        // MediaPlayer as 3000 ms.
        assertEquals(3, game.next("onAudioAdDuration")[0]);
        MediaPlayer player = AudioAdDownloader.mediaPlayer;
        // The game's own audio is expected to drop to 0.2 while the ad plays.
        assertEquals(0.2f, game.next("lowerGameAudio")[0]);
        assertTrue(game.awaitLog("AudioAdImpRequest response").contains("\"campaignId\": \"campaign-audio-unit\""));
        game.next("onAudioPlaybackComplete");
        // A second onAudioAdDuration after the completion means the ad played again after the loop
        // delay.
        game.next("onAudioAdDuration");
        assertSame(player, AudioAdDownloader.mediaPlayer); // each play reuses the one player
    }

    @Test
    public void aSecondCheckPlaysTheCachedFile() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("cache-unit");
        game.next("onAudioAdDuration");
        // The file is named after the campaign, so a second check for the same unit finds it.
        assertTrue(new File(game.activity.getFilesDir(), "campaign-cache-unit.wav").exists());
        game.plugin.checkAudioAds("cache-unit");
        game.awaitLog("File already exists");
        game.next("onAudioAdDuration");
        // One "File downloaded to" line over both checks shows the second check downloaded
        // nothing.
        assertEquals(1, ShadowLog.getLogsForTag("AudioDownloader").stream()
                .filter(item -> item.msg.startsWith("File downloaded to")).count());
    }

    @Test
    public void anEmptyAdUnitPlaysNothing() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("");
        // An empty unit leaves nothing after /audioAdsCheck/, which the server refuses with 404.
        game.awaitLog("Response Code: 404");
        game.run(3);
        assertTrue(game.events.isEmpty());
        // Three seconds cover the 2 s delay a campaign would carry, and nothing was played or
        // saved in them.
        assertEquals(0, game.activity.getFilesDir().list().length);
    }

    @Test
    public void aFailedGetIsReportedOnce() throws Exception {
        Game game = new Game();
        List<Exception> failures = new CopyOnWriteArrayList<>();
        new GetRequest(new GetRequest.GetRequestCallback() {
            @Override
            public void onComplete(String response) {
            }

            @Override
            public void onFailed(Exception e) {
                failures.add(e);
            }
        }).execute("https://unknown.adnet.example/audioAdsCheck/unit"); // a name stubs/hosts doesn't know
        game.awaitLog("Error in GET request");
        // One more second gives a second failure report time to arrive before counting.
        game.run(1);
        assertEquals(1, failures.size());
        assertTrue(failures.get(0) instanceof UnknownHostException);
    }

    @Test
    public void pauseResumeAndCloseControlThePlayer() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("controls-unit");
        game.next("onAudioAdDuration");
        MediaPlayer player = AudioAdDownloader.mediaPlayer;
        // Play, pause and resume all act on the one static player captured above.
        assertTrue(player.isPlaying());
        game.plugin.pauseAudio();
        assertFalse(player.isPlaying());
        game.plugin.resumeAudio();
        assertTrue(player.isPlaying());
        game.plugin.closeAd();
        // Closing is expected to drop the static player and send onAudioPlaybackComplete, yet a
        // later play still starts, as the next two events show.
        assertNull(AudioAdDownloader.mediaPlayer);
        game.next("onAudioPlaybackComplete");
        game.next("onAudioAdDuration");
        game.next("onAudioPlaybackComplete"); // that play ended and its replay is pending
        game.plugin.closeAd();
        game.next("onAudioPlaybackComplete");
        game.events.clear();
        // Four seconds exceed the 3 s loop delay; after closing while a replay waited, the test
        // expects exactly one onAudioAdDuration in them.
        game.run(4);
        assertEquals(1, game.events.stream().filter(event -> event[0].equals("onAudioAdDuration")).count());
    }

    @Test
    public void sceneUnloadStopsThePlayerAndWhatWasToPlay() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("scene-unit");
        game.next("onAudioAdDuration");
        game.plugin.sceneUnloaded();
        game.plugin.onDestroy();
        assertNull(AudioAdDownloader.mediaPlayer);
        game.events.clear();
        // Eight seconds cover the 2 s delay and more than one 3 s loop delay, so an empty list
        // means nothing scheduled before the unload plays.
        game.run(8);
        assertTrue(game.events.isEmpty());
    }
}
