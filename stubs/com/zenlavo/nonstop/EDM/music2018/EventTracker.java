package com.zenlavo.nonstop.EDM.music2018;

/**
 * Stand-in for the analytics service: a singleton that reports nothing.
 */
final class EventTracker {
    static final class Holder {
        static final EventTracker INSTANCE = new EventTracker();
    }
}
