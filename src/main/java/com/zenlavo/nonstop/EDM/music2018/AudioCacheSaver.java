package com.zenlavo.nonstop.EDM.music2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache it is handed to the file it names, in the app's files folder, on the
 * IntentService worker thread, then tells AudioCacheService with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zenlavo.nonstop.EDM.music2018.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
