/*
 * Binds HttpRequestCallback to the list of Ads that AdRequest delivers.
 */
package com.daldara.sdk.requests;

import com.daldara.sdk.core.Ads;

import java.util.List;

public interface AdRequestCallback extends HttpRequestCallback<List<Ads>> {
}
