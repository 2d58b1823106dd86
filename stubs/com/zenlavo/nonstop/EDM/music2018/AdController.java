package com.zenlavo.nonstop.EDM.music2018;

/**
 * Stand-in for the ad service: nothing is loaded or shown.
 */
final class AdController {
    static void initialize() {
    }
}
