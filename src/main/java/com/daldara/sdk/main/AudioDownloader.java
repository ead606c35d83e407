package com.daldara.sdk.main;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an audio file in the background and reports the local path through a callback.
 */
public class AudioDownloader {
    private MediaPlayer mediaPlayer;
    private Context context;
    private static final String TAG = "AudioDownloader";

    // Interface pour notifier quand le téléchargement de l'audio est terminé
    public interface AudioDownloadCallback {
        void onDownloadComplete(String filePath);
        void onDownloadFailed();
        void onPlaybackComplete();
    }

    // Constructeur avec le contexte (activité ou contexte de l'application)
    public AudioDownloader(Context context) {
        this.context = context;
    }

    // Méthode pour lancer le téléchargement de l'audio
    public void download(String wavUrl, String campaignId, AudioDownloadCallback callback) {
        // Without a callback the download is not started at all, because there is nobody to
        // notify.
        if (callback == null) {
            Log.e(TAG, "AudioDownloadCallback is null.");
            return;
        }
        // The task is recorded in PluginInstance.instance.asyncTasks and must not be executed a
        // second time.
        PluginInstance.instance.asyncTasks.add(new AudioDownloadTask(callback, campaignId).execute(wavUrl));
    }

    // Téléchargement du fichier WAV depuis l'URL et sauvegarde dans un fichier
    private class AudioDownloadTask extends AsyncTask<String, Void, String> {
        private AudioDownloadCallback callback;
        private String campaignId;

        // Constructeur qui accepte l'interface callback et l'ID de la campagne
        public AudioDownloadTask(AudioDownloadCallback callback, String campaignId) {
            this.callback = callback;
            this.campaignId = campaignId;
        }

        @Override
        protected String doInBackground(String... params) {
            String filePath = null;

            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Vérifier que la réponse est OK
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    return null;
                }

                // Obtenir le fichier WAV et l'enregistrer localement
                // The file is always named campaignId + ".wav" whatever the real format is, in the
                // folder where AudioAdDownloader looks for it. It overwrites any earlier download
                // for that campaign, and a download cut short leaves no file behind.
                File file = new File(context.getFilesDir(), campaignId + ".wav");
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    file.delete();
                    throw e;
                }
                filePath = file.getAbsolutePath();
                Log.d(TAG, "File downloaded to: " + filePath);

            } catch (Exception e) {
                Log.e(TAG, "Error downloading wav", e);
            }

            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);
            if (filePath != null) {
                callback.onDownloadComplete(filePath);
            } else {
                callback.onDownloadFailed();
                Log.e(TAG, "Download failed, filePath is null");
            }
        }
    }

    // Méthode pour arrêter la musique
    public void stopMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
