/*
 * loadAd only removes views already in a non-null layout; refresh has an empty body.
 */
package com.belnovik.ncstrapmusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded, and the ad layout stays
 * empty.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /**
     * Refreshes the ads when a screen comes back to the front.
     */
    public static void refresh() {
    }
}
