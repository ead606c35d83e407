package com.daldara.sdk.main;

import android.util.Log;

import java.util.HashMap;

/**
 * Enforces at most one granted request per campaign per minute. The state lives in memory only and
 * is lost when the process ends.
 */
public class AdRequestLimiter {
    private static final String TAG = "AdRequestLimiter";

    private static final long MIN_REQUEST_INTERVAL = 60000; // 1 minute en millisecondes
    private static final HashMap<String, Long> lastRequestTimeMap = new HashMap<>();

    /**
     * Vérifie si une annonce peut être demandée avec l'ID donné.
     *
     * @param campaignId L'ID de la campagne publicitaire.
     * @return true si une annonce peut être demandée, false sinon.
     */
    public static boolean canRequestAd(String campaignId) {
        long currentTime = System.currentTimeMillis();
        // A campaign that has never been seen is always allowed.
        if (lastRequestTimeMap.containsKey(campaignId)) {
            long lastRequestTime = lastRequestTimeMap.get(campaignId);
            long timeSinceLastRequest = currentTime - lastRequestTime;

            if (timeSinceLastRequest < MIN_REQUEST_INTERVAL) {
                // Integer division truncates: 59,500 ms left is logged as 59 seconds.
                long timeLeft = (MIN_REQUEST_INTERVAL - timeSinceLastRequest) / 1000;
                Log.d(TAG, "Ad request denied for ID: " + campaignId + ". Wait for " + timeLeft + " more seconds.");
                // A denied request does not update the stored time, so the window still runs from
                // the last granted request.
                return false; // Demande refusée
            }
        }

        // Mise à jour du dernier temps de demande d'annonce pour l'ID spécifié
        lastRequestTimeMap.put(campaignId, currentTime);
        return true; // Demande autorisée
    }

    /**
     * Retourne le temps restant avant de pouvoir effectuer une nouvelle demande pour l'ID.
     *
     * @param campaignId L'ID de la campagne publicitaire.
     * @return Le temps restant en millisecondes.
     */
    public static long getTimeUntilNextRequest(String campaignId) {
        long currentTime = System.currentTimeMillis();
        if (lastRequestTimeMap.containsKey(campaignId)) {
            long lastRequestTime = lastRequestTimeMap.get(campaignId);
            long timeSinceLastRequest = currentTime - lastRequestTime;
            // The result turns negative once the minute has passed. Callers should treat any value
            // of 0 or less as "ready".
            return MIN_REQUEST_INTERVAL - timeSinceLastRequest;
        }
        return 0;
    }
}
