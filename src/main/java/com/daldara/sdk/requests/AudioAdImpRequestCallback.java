/*
 * Binds HttpRequestCallback to the raw String reply from AudioAdImpRequest.
 */
package com.daldara.sdk.requests;

public interface AudioAdImpRequestCallback extends HttpRequestCallback<String> {
}
