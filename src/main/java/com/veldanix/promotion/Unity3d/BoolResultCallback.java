/*
 * Callback carrying one yes-or-no answer, such as the consent result.
 */
package com.veldanix.promotion.Unity3d;

public interface BoolResultCallback {
    void OnResult(boolean result);
}
