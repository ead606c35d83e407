/*
 * A plain holder filled from JSON: keys missing from an ad stay null, and toString then gives null
 * as well.
 */
package com.daldara.sdk.core;

import java.util.List;

/**
 * One ad of the ad server's JSON array, filled by Gson from the keys of the same names.
 */
public class Ads {
    public String adId;
    /** The URL of the ad's image. */
    public String image;
    /** URLs fetched once each when the ad is shown. */
    public List<String> tracking;

    /** The ad's id, under which PluginInstance keeps the ads it has loaded. */
    public String toString() {
        return adId;
    }
}
