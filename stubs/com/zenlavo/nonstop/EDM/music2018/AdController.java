package com.zenlavo.nonstop.EDM.music2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: nothing is loaded or shown, and a screen's ad layout stays empty.
 */
final class AdController {
    static void initialize() {
    }

    /** Would put a banner into the screen's ad layout, which may be null. */
    static void setupAdLayout(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }

    /** An interstitial ended, failed or was skipped. */
    static void onInterstitialDone() {
    }
}
