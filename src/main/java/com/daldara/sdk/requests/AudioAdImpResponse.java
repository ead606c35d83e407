/*
 * Immutable holder for an audio impression result. The campaign id, the audio and logo file slugs
 * and two integer delay times are set once in the constructor and read through getters.
 */
package com.daldara.sdk.requests;

public class AudioAdImpResponse {
    private String campaignId;
    private String audioFileSlug;
    private String logoFileSlug;
    private int audioDelayTime;
    private int audioLoopDelayTime;

    /**
     * Values are stored without checks, so null slugs or negative delays pass straight through to
     * the getters.
     */
    public AudioAdImpResponse(String campaignId, String audioFileSlug, String logoFileSlug, int audioDelayTime, int audioLoopDelayTime) {
        this.campaignId = campaignId;
        this.audioFileSlug = audioFileSlug;
        this.logoFileSlug = logoFileSlug;
        this.audioDelayTime = audioDelayTime;
        this.audioLoopDelayTime = audioLoopDelayTime;
    }

    // Getters
    public String getCampaignId() {
        return campaignId;
    }

    public String getAudioFileSlug() {
        return audioFileSlug;
    }

    public String getLogoFileSlug() {
        return logoFileSlug;
    }

    public int getAudioDelayTime() {
        return audioDelayTime;
    }

    public int getAudioLoopDelayTime() {
        return audioLoopDelayTime;
    }
}
