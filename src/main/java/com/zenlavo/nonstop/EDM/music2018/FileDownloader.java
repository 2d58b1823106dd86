package com.zenlavo.nonstop.EDM.music2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one url at a time to the path it is given, on the IntentService worker thread, and
 * tells AudioCacheService how it goes with DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR
 * broadcasts. A cancelled or failed download leaves no file. CANCEL is acted on in
 * onStartCommand, on the main thread, so that it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.zenlavo.nonstop.EDM.music2018.extra.";
    private volatile String currentUrl;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.zenlavo.nonstop.EDM.music2018.FileDownloader.action.CANCEL".equals(intent.getAction())
                && currentUrl != null && currentUrl.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
            cancelled = true;
        // CANCEL is still queued, as the playlist managers do, and onHandleIntent passes over it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null)
            return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        cancelled = false;
        currentUrl = url;
        String result = "ERROR";
        String message = "";
        try {
            download(intent, url, file);
            result = cancelled ? "CANCELLED" : "DOWNLOADED";
        } catch (IOException e) {
            message = getString(R.string.unable_to_download_file, url, e.getMessage());
        }
        if (!result.equals("DOWNLOADED"))
            file.delete();
        currentUrl = null;
        Intent reply = broadcast(result, url, file);
        reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        reply.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(reply);
    }

    /**
     * An answer that isn't 2xx, or whose type is one of the unacceptable ones, fails before the
     * file is opened; the transfer stops between two reads once cancelled.
     */
    private void download(Intent intent, String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code);
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException(type);
            sendBroadcast(broadcast("DOWNLOADING", url, file));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }

    private Intent broadcast(String what, String url, File file) {
        Intent broadcast = new Intent("com.zenlavo.nonstop.EDM.music2018.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", url);
        broadcast.putExtra(EXTRA + "TO_PATH", file.getPath());
        return broadcast;
    }
}
