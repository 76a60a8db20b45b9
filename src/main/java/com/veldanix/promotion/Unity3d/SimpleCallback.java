/*
 * Callback without data, for example a load finished or a promotion closed.
 */
package com.veldanix.promotion.Unity3d;

public interface SimpleCallback {
    void OnCallback();
}
