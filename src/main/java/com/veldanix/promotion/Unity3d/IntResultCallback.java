/*
 * Callback that hands a single int result back to its caller.
 */
package com.veldanix.promotion.Unity3d;

public interface IntResultCallback {
    void OnResult(int result);
}
