package com.veldanix.promotion;

import com.veldanix.promotion.Unity3d.SimpleCallback;

/**
 * Holds the callbacks that the promotion screen reports to, since an Intent cannot carry them.
 */
public class CallbackHandler {
    private static CallbackHandler instance;

    public final PromotionActivity.PromotionActivityCallbacks callbacks = new PromotionActivity.PromotionActivityCallbacks();
    public SimpleCallback onPromoClosed;

    private CallbackHandler() {
    }

    public static synchronized CallbackHandler getInstance() {
        if (instance == null)
            instance = new CallbackHandler();
        return instance;
    }
}
