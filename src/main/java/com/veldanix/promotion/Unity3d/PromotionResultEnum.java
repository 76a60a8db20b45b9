/*
 * Integer result codes handed to Unity callbacks; GetValue returns each constant's fixed code, so
 * a GDPR refusal is reported as 4.
 */
package com.veldanix.promotion.Unity3d;

public enum PromotionResultEnum {
    PROMOTION_LOADED(0),
    PROMOTION_LOADED_WITH_VIDEO(1),
    PROMOTION_FAILED_UNDEFINED_ERROR(2),
    __PROMOTION_GDPR_ACCEPTED(3),
    __PROMOTION_GDPR_REFUSED(4),
    PROMOTION_FAILED_ALREADY_IN_PROGRESS(5);

    private final int value;

    PromotionResultEnum(int value) {
        this.value = value;
    }

    public int GetValue() {
        return value;
    }
}
