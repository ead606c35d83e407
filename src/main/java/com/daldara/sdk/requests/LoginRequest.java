/*
 * Requests an access token with the OAuth password grant. It POSTs a form-encoded body to the
 * token endpoint and turns the reply into an AccessToken through AccessToken.fromJson.
 */
package com.daldara.sdk.requests;

import com.daldara.sdk.core.AccessToken;

import java.net.URLEncoder;

public class LoginRequest extends BaseHttpRequest<AccessToken> {
    private final String email;
    private final String password;

    public LoginRequest(LoginRequestCallback callback, String email, String password) {
        super(callback);
        this.email = email;
        this.password = password;
    }

    @Override
    protected String buildJsonData(String... params) throws Exception {
        // Values are URL-encoded so that characters such as & or = in an email or password cannot
        // break the form fields. For example, a+b@x becomes a%2Bb%40x.
        String encodedEmail = email == null ? null : URLEncoder.encode(email, "UTF-8");
        String encodedPassword = password == null ? null : URLEncoder.encode(password, "UTF-8");
        return "grant_type=password&username=" + encodedEmail + "&password=" + encodedPassword;
    }

    @Override
    protected AccessToken parseResponse(String response) throws Exception {
        return AccessToken.fromJson(response);
    }

    @Override
    protected String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }

    @Override
    protected String getUrl() {
        return "https://accounts.adnet.example/token";
    }
}
