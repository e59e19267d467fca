/* Stand-in for the ad SDK's start-up (the ad service can't be had here): nothing to start. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing; the real call starts the SDK.
     */
    public static void initialize(Context context) {
    }
}
