/*
 * Callback pair for requests whose success carries no data, only errors.
 */
package com.nortavan.paifanandroid.interfaces;

public interface EmptyResponse {
    void onSuccess();
    void onError(String message);

}
