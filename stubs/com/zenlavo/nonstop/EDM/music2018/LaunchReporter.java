package com.zenlavo.nonstop.EDM.music2018;

/**
 * Stand-in for the launch-report service: a singleton that reports nothing.
 */
final class LaunchReporter {
    static final class Holder {
        static final LaunchReporter INSTANCE = new LaunchReporter();
    }
}
