package com.zenlavo.nonstop.EDM.music2018;

/**
 * Stand-in for the ad service's interstitial states, as InterstitialHelperBase compares them.
 */
final class AdState {
    static final int FAILED = 1;
    static final int SHOWN = 2;
    static final int PLAYING = 3;
    static final int FINISHED = 4;
}
