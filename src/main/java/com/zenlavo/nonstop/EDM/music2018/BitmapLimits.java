package com.zenlavo.nonstop.EDM.music2018;

/**
 * The largest bitmap the device draws, as MaxTextureSizeLinearLayout records it on its first
 * hardware-accelerated draw.
 */
final class BitmapLimits {
    static volatile int maxWidth = 2048;
    static volatile int maxHeight = 2048;
}
