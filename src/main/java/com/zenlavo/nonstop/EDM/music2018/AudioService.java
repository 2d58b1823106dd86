package com.zenlavo.nonstop.EDM.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service the screens bind and send their playlist to.
 */
public class AudioService extends Service {
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
