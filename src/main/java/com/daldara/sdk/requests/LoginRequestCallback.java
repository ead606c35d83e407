/*
 * Binds HttpRequestCallback to the AccessToken result that LoginRequest delivers.
 */
package com.daldara.sdk.requests;

import com.daldara.sdk.core.AccessToken;

public interface LoginRequestCallback extends HttpRequestCallback<AccessToken> {
    @Override
    void onFailed();


}
