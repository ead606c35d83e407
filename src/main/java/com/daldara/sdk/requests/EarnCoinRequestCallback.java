/*
 * Binds HttpRequestCallback to the raw String reply from EarnCoinRequest.
 */
package com.daldara.sdk.requests;

public interface EarnCoinRequestCallback extends HttpRequestCallback<String> {
}
