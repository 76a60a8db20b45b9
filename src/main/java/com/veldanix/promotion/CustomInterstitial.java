package com.veldanix.promotion;

import java.io.File;

/**
 * The four files of one interstitial and the ad they belong to.
 */
public class CustomInterstitial {
    public File videoFile;
    public File ivHeaderFile;
    public File ivLogoFile;
    public File ivPlayFile;
    public Waterfall.AdData adData;
}
