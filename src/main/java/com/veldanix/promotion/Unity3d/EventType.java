package com.veldanix.promotion.Unity3d;

/**
 * Names of the events reported to Unity through EventResultCallback.
 */
public enum EventType {
    ImpressionInter,
    ClickInter,
    ImpressionSquare
}
