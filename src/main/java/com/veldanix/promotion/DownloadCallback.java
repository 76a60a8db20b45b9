/*
 * Receives a download's Result once it ends, on the handler's thread.
 */
package com.veldanix.promotion;

public interface DownloadCallback<T> {
    void onComplete(Result<T> result);
}
