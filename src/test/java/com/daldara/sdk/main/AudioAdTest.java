package com.daldara.sdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Jobs 6, 8 and 9: audio ads from the stand-in's campaigns, their controls and the scene's end. */
@RunWith(RobolectricTestRunner.class)
public class AudioAdTest {
    @Test
    public void audioAdPlaysWithItsIconAndImpressionThenLoops() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("audio-unit");
        byte[] png = Base64.decode((String) game.next("onIconComplete")[0], Base64.DEFAULT);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(250, icon.getWidth());
        assertEquals(250, icon.getHeight());
        // The stand-in's logo is twice as wide as it is high: white bands above and below it.
        assertEquals(Color.WHITE, icon.getPixel(125, 20));
        assertNotEquals(Color.WHITE, icon.getPixel(125, 125));
        assertEquals(Color.WHITE, icon.getPixel(125, 230));
        assertEquals(3, game.next("onAudioAdDuration")[0]);
        assertEquals(0.2f, game.next("lowerGameAudio")[0]);
        assertTrue(game.awaitLog("AudioAdImpRequest response").contains("\"campaignId\": \"campaign-audio-unit\""));
        game.next("onAudioPlaybackComplete");
        game.next("onAudioAdDuration");
    }

    @Test
    public void aSecondCheckPlaysTheCachedFile() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("cache-unit");
        game.next("onAudioAdDuration");
        assertTrue(new File(game.activity.getFilesDir(), "campaign-cache-unit.wav").exists());
        game.plugin.checkAudioAds("cache-unit");
        game.awaitLog("File already exists");
        game.next("onAudioAdDuration");
        assertEquals(1, ShadowLog.getLogsForTag("AudioDownloader").stream()
                .filter(item -> item.msg.startsWith("File downloaded to")).count());
    }

    @Test
    public void anEmptyAdUnitPlaysNothing() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("");
        game.awaitLog("Response Code: 404");
        game.run(3);
        assertTrue(game.events.isEmpty());
        assertEquals(0, game.activity.getFilesDir().list().length);
    }

    @Test
    public void pauseResumeAndCloseControlThePlayer() throws Exception {
        Game game = new Game();
        game.plugin.checkAudioAds("controls-unit");
        game.next("onAudioAdDuration");
        MediaPlayer player = AudioAdDownloader.mediaPlayer;
        assertTrue(player.isPlaying());
        game.plugin.pauseAudio();
        assertFalse(player.isPlaying());
        game.plugin.resumeAudio();
        assertTrue(player.isPlaying());
        game.plugin.closeAd();
        assertNull(AudioAdDownloader.mediaPlayer);
        game.next("onAudioPlaybackComplete");
        game.next("onAudioAdDuration");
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
        game.run(8);
        assertTrue(game.events.isEmpty());
    }
}
