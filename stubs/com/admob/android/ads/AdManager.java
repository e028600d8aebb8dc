// Stand-in for the AdMob ad manager, an outside ad service that is not rebuilt here:
// no ads are served, so the test devices have nothing to change.
package com.admob.android.ads;

public class AdManager {
    /**
     * Drops the IDs; AdMob's AdManager records them so those devices get test ads.
     */
    public static void setTestDevices(String[] devices) {
    }
}
