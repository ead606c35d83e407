package com.daldara.sdk.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.daldara.sdk.core.ImageResizer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image in the background. Audio-ad icons are fitted in a 250x250 square.
 */
public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

    private OnImageDownloadListener mListener;
    /**
     * When true, the decoded image is fitted, at its own scale, in a 250x250 square on white; when
     * false, it is returned as decoded.
     */
    private boolean isAudioAd; // Détermine le type de traitement

    public interface OnImageDownloadListener {
        void onImageDownloaded(Bitmap bitmap);
        void onError(Exception e);
    }

    // Constructeur
    public ImageDownloader(OnImageDownloadListener listener, boolean isAudioAd) {
        this.mListener = listener;
        this.isAudioAd = isAudioAd;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String stringUrl = urls[0];
        Bitmap bitmap = null;
        InputStream inputStream = null;


        try {
            URL url = new URL(stringUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // Any status other than 200 leaves bitmap null, which onPostExecute reports as an
            // error.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                inputStream = connection.getInputStream();
                if (isAudioAd) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;

                    // Décoder l'image complète
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    // Redimensionner et centrer l'image dans un cadre de 250x250
                    bitmap = ImageResizer.resizeAndCenterCropImage(bitmap, 250);
                } else {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                }

            }
        } catch (Exception e) {
            Log.e("Exception",e.toString());
        } finally {
            try {
                if(inputStream!=null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("Exception",e.toString());
            }
        }


        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        if (bitmap != null) {
            mListener.onImageDownloaded(bitmap);
        } else {
            mListener.onError(new Exception("Bitmap is null"));
        }
    }

    /**
     * The scale is computed from the crop size, not from the original's size. With 250/300 on both
     * axes the ratio is 0.833, so the scaled image is 250x250.
     */
    private Bitmap resizeAndCropBitmap(Bitmap original, int targetWidth, int targetHeight, int cropWidth, int cropHeight) {
        // Ratio pour conserver l'échelle
        float widthRatio = targetWidth / (float) cropWidth;
        float heightRatio = targetHeight / (float) cropHeight;
        float finalRatio = Math.min(widthRatio, heightRatio);
        // Taille de l'image après redimensionnement
        int newWidth = Math.round(cropWidth * finalRatio);
        int newHeight = Math.round(cropHeight * finalRatio);
        // Redimensionner l'image en conservant l'échelle
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        // Créer l'image cible pour centrer l'image redimensionnée
        Bitmap finalBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        // Centrer l'image redimensionnée dans la zone cible
        canvas.drawColor(Color.WHITE); // Fond blanc pour remplir l'espace vide
        // Integer division: with the 250x250 result both offsets are 0, so the scaled image fills
        // the whole target.
        canvas.drawBitmap(scaledBitmap, (targetWidth - newWidth) / 2, (targetHeight - newHeight) / 2, null);
        return finalBitmap;
    }
}
