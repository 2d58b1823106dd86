/*
 * IntentService hands each intent to onHandleIntent on its own worker thread, one at a time, so
 * the copy below may block on the network or disk. The result action starts as ERROR and becomes
 * RINGTONE_SET only after the media-store insert, the full copy and the default-sound change all
 * succeed. The broadcast at the end goes out on every path, so whoever started the service always
 * hears back exactly once per intent.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): adds it to the media store in the shared Ringtones, Notifications or Alarms folder,
 * copies its audio there (an asset in AUDIO_FOLDER, or a remote file) and makes it the default
 * sound of that type. Then it broadcasts RINGTONE_SET, or ERROR when it could not, as for a live stream;
 * a media-store entry whose copy failed is removed.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix keeps these extra and action names from clashing with those of other components.
     */
    private static final String PREFIX = "com.zenlavo.nonstop.EDM.music2018.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM", AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER", RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE",
            RINGTONE_SET = PREFIX + "RINGTONE_SET", ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // With no RINGTONE_TYPE extra the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as failure so any early exit, a null insert or a failed copy reports ERROR.
        String result = ERROR;
        if (item != null && !item.type.isLiveStream()) {
            // Notification and alarm types get their own shared folder; every other type value,
            // the ringtone type included, goes to Ringtones.
            String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension; an extension MimeTypeMap does not
            // know gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the three RingtoneManager types exactly one of these flags is true; any other
            // type value leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android Q the media store places the file itself from the relative folder and
            // display name; before that it needs an absolute DATA path, and the folder is created
            // first so the output stream can open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // A null URI means no entry was made: nothing is copied and the result stays ERROR.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound != null) {
                // Both streams close when the block ends, also on failure.
                try (InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(intent.getStringExtra(AUDIO_FOLDER), item.uri))
                        : new URL(item.uri).openStream(); OutputStream out = getContentResolver().openOutputStream(sound)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at end of input.
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                    // Only after the whole copy, so the default never points at an entry whose
                    // copy threw.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    result = RINGTONE_SET;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the entry whose copy failed so no empty or partial sound is left in
                    // the media store.
                    getContentResolver().delete(sound, null, null);
                }
            }
        }
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
