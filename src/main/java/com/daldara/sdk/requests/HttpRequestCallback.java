/*
 * BaseHttpRequest calls onComplete with a non-null result and otherwise calls onFailed, which
 * gives no details.
 */
package com.daldara.sdk.requests;

public interface HttpRequestCallback<T> {
    void onComplete(T result);
    void onFailed();
}
