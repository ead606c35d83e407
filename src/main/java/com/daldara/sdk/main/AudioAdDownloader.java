package com.daldara.sdk.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * mediaPlayer is static, so every instance shares, and replaces, the same player.
 */
public class AudioAdDownloader {
    private UnityProxy unityProxy;
    public static   MediaPlayer mediaPlayer;
    private Handler handler;
    private Bitmap downloadedIconBitmap;
    private File downloadedAudioFile;
    private AudioDownloader audioDownloader;
    private int loopDelayTime;
    private int delayTime;
    private Activity sdkActivity;
    private String campaignId;
    private String adUnitId;

    public AudioAdDownloader(UnityProxy _unityProxy, Activity _sdkActivity) {
        unityProxy = _unityProxy;
        sdkActivity = _sdkActivity;
        handler = new Handler();
        audioDownloader = new AudioDownloader(sdkActivity);

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    // Méthode pour télécharger l'audio et l'icône
    public void downloadAdAssets(String audioUrl, String imageUrl, String campaignId, String adUnitId, int delayTime, int loopDelayTime) {
        this.loopDelayTime = loopDelayTime;
        this.delayTime = delayTime;
        this.campaignId = campaignId;
        this.adUnitId = adUnitId;

        Log.d("AudioAdDownloader", "Downloading audio and icon for campaign: " + campaignId);
        // The cached file is the one AudioDownloader writes: "<campaignId>.wav".
        File localFile = getLocalFile(campaignId);

        // The icon is fetched only once per instance; later calls reuse the bitmap already stored.
        if(downloadedIconBitmap == null) { // Vérification pour l'icône
            downloadIcon(imageUrl);
        }

        // A cached file skips the network download. Playback still waits for the icon through
        // checkAndPlay.
        if (localFile.exists()) {
            Log.d("AudioAdDownloader", "File already exists. Preparing to play from local storage.");
            downloadedAudioFile = localFile;
            checkAndPlay();
        } else {
            downloadAudio(audioUrl, campaignId);
        }
    }


    private File getLocalFile(String fileName) {
        File directory = sdkActivity.getFilesDir();
        return new File(directory, fileName + ".wav");
    }

    private void downloadIcon(String imageUrl) {
        PluginInstance.instance.asyncTasks.add(new ImageDownloader(new ImageDownloader.OnImageDownloadListener() {
            @Override
            public void onImageDownloaded(Bitmap bitmap) {
                downloadedIconBitmap = bitmap;
                Log.d("AudioAdDownloader", "Icon downloaded successfully.");
                // Both download callbacks call checkAndPlay, so whichever asset finishes last
                // triggers playback.
                checkAndPlay();
            }

            @Override
            public void onError(Exception e) {
                // Only logged: without an icon, checkAndPlay never schedules playback.
                Log.e("AudioAdDownloader", "Failed to download icon", e);
            }
        }, true).execute(imageUrl));
    }

    private void downloadAudio(String audioUrl, String campaignId) {
        audioDownloader.download(audioUrl, campaignId, new AudioDownloader.AudioDownloadCallback() {
            @Override
            public void onDownloadComplete(String filePath) {
                downloadedAudioFile = new File(filePath);
                checkAndPlay();
            }

            @Override
            public void onDownloadFailed() {
                Log.e("AudioAdDownloader", "Failed to download audio");
            }

            @Override
            public void onPlaybackComplete() {
                Log.d("AudioAdDownloader", "Finished playing audio");
                handler.postDelayed(AudioAdDownloader.this::playDownloadedAudio, loopDelayTime  * 1000);
            }
        });
    }

    // Méthode pour vérifier si l'audio et l'icône sont prêts
    private void checkAndPlay() {
        // Playback requires both the icon and the audio file to be present.
        if (downloadedIconBitmap != null && downloadedAudioFile != null) {
            // delayTime is in seconds. For example, 5 becomes a 5000 ms delay before the first
            // play.
            handler.postDelayed(() -> playAudio(downloadedAudioFile.getAbsolutePath()), delayTime * 1000);
        }
    }

    // Méthode pour jouer l'audio et passer l'icône à Unity
    private void playAudio(String filePath) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            if (downloadedIconBitmap != null) {
                String base64Icon = convertBitmapToBase64(downloadedIconBitmap);
                // The icon is sent to Unity before the audio is prepared, so it arrives even if
                // preparation fails.
                unityProxy.getCallback().onIconComplete(base64Icon);
            }

            // The same player is reset for every play, so no earlier instance is left unreleased.
            mediaPlayer.reset(); // Réinitialisation du MediaPlayer

            mediaPlayer.setDataSource(filePath);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                mediaPlayer.setAudioAttributes(audioAttributes);


            mediaPlayer.prepare();
            mediaPlayer.start();
            Log.d("AudioAdDownloader", "Playing audio from: " + filePath);

            // The duration is in milliseconds and truncated to whole seconds. For example, 29,800
            // ms is reported as 29.
            int audioAdDurationInSeconds = mediaPlayer.getDuration() / 1000;
            unityProxy.getCallback().onAudioAdDuration(audioAdDurationInSeconds);

            unityProxy.getCallback().lowerGameAudio(0.2f);
            // The impression is reported only after start() succeeds. If prepare() or start()
            // throws, the catch below skips it and all of the callbacks that follow.
            PluginInstance.instance.audioAdImpRequest(adUnitId,campaignId);

            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d("AudioAdDownloader", "Audio playback completed.");
                unityProxy.getCallback().onAudioPlaybackComplete();
                // Each completion schedules another play, so the ad loops until stopAllHandlers
                // clears the pending task.
                handler.postDelayed(() -> playAudio(filePath), loopDelayTime * 1000);  // Jouer ensuite après le temps d'intervalle défini
            });

        } catch (Exception e) {
            Log.e("AudioAdDownloader", "Error playing audio", e);
        }
    }

    // Méthode pour convertir une icône en Base64
    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks, so the receiver must tolerate newlines in the
        // string.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    // Méthode pour jouer l'audio déjà téléchargé
    public void playDownloadedAudio() {
        if (downloadedAudioFile != null) {
            playAudio(downloadedAudioFile.getAbsolutePath());
        } else {
            Log.e("AudioAdDownloader", "No downloaded audio file found.");
        }
    }

    // Méthode pour mettre en pause l'audio
    public void pauseAudio() {
        // Assumes mediaPlayer is not null; the constructor creates it when it is missing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            Log.d("AudioAdDownloader", "Audio paused.");
        }
    }

    // Méthode pour reprendre la lecture de l'audio
    public void resumeAudio() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            Log.d("AudioAdDownloader", "Audio resumed.");
        }
    }

    // Méthode pour arrêter complètement l'audio
    public void stopAudio() {
        // Only a player that is currently playing is stopped and reset; a paused player is left as
        // it is.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Cancels the pending start and replay tasks but does not stop audio that is already playing.
     */
    public void stopAllHandlers() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null); // Supprimer toutes les tâches en attente dans le handler
        }
    }

    /**
     * Does not stop the current player. It only notifies Unity and schedules the next play after
     * loopDelayTime seconds, in place of any play still pending.
     */
    public void closeAd() {
        // Mettre fin à la lecture de l'audio et informer Unity
        unityProxy.getCallback().onAudioPlaybackComplete();
        stopAllHandlers();

        // Relancer l'audio téléchargé après le temps d'intervalle défini
        handler.postDelayed(this::playDownloadedAudio, loopDelayTime  * 1000);
        Log.d("AudioAdDownloader", "Ad closed by user.");
    }

}
