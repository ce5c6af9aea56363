/*
 * Holds the logging tag and this build's package type, chosen from the distribution constants.
 * PACKAGE_TYPE_NAMES lists five labels for these types.
 */
package com.pellator.lifelogger;

public class Settings {
    public static final String LOG_TAG = "LifeLogger";
    
    public static final int DEV_PACKAGE = 0;
    public static final int ANDROID_MARKET_AD = 1;
    public static final int TSTORE_AD = 2;
    public static final int OZSTORE_AD = 3;
    public static final int OLLEH_MARKET_AD = 5;

    public static final int PACKAGE_TYPE = ANDROID_MARKET_AD;

    public static final String PACKAGE_TYPE_NAMES[] = { "dev", "android_market_ad", "tstore_ad", "ozstore_ad",
            "olleh_market_ad" };
}
