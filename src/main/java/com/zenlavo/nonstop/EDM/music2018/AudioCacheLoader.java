package com.zenlavo.nonstop.EDM.music2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the file it names, in the app's files folder, on the IntentService
 * worker thread, and hands it to AudioCacheService with a LOADED broadcast, or tells it ERROR. A
 * file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME");
        AudioCacheMap cache;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            cache = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            cache = null;
        }
        Intent broadcast = new Intent("com.zenlavo.nonstop.EDM.music2018.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.FILENAME", filename);
        broadcast.putExtra("com.zenlavo.nonstop.EDM.music2018.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
