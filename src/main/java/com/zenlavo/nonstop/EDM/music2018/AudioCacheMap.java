package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: its items by url. It travels in intents as a Parcelable, and AudioCacheSaver
 * and AudioCacheLoader keep it as a file, both in the form write gives. The screens' tasks call it
 * from background threads, so its methods are synchronized.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    /** The setters create the entry of a url they don't hold yet. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /** The app's own music folder on external storage, or its files folder when none is mounted. */
    @Override
    public String getCacheDirPath() {
        Context context = AndromoApplication.getAppContext();
        File music = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return new File(music != null ? music : context.getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemRank(String url, int rank) {
        item(url).rank = rank;
    }

    @Override
    public synchronized void setItemStatusAt(String url, int rank, CacheItem.CacheStatus status) {
        item(url).rank = rank;
        setItemStatus(url, status);
    }

    /** The listener hears of a change only, not of the same status set again. */
    @Override
    public synchronized void setItemStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = item(url);
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onItemStatus(url, status);
        }
    }

    @Override
    public synchronized void setItemPath(String url, String path) {
        item(url).path = path;
    }

    @Override
    public synchronized void setItemComplete(String url, boolean state) {
        item(url).complete = state;
    }

    @Override
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** Only a file downloaded to the end counts. */
    @Override
    public synchronized boolean isCached(String url) {
        return getItem(url).complete;
    }

    @Override
    public synchronized CacheItem.CacheStatus getItemStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public synchronized String getItemPath(String url) {
        return getItem(url).path;
    }

    @Override
    public synchronized String getItemFileName(String url) {
        return new File(getItemPath(url)).getName();
    }

    /**
     * A path in the cache folder where no file is yet, named after the url: its hash keeps two
     * urls with the same last segment apart, a number in front an old file of the same url.
     */
    @Override
    public String createItemPath(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String name = Integer.toHexString(url.hashCode()) + "_"
                + (segment == null ? "" : segment.replaceAll("[^\\w.-]", "_"));
        File file = new File(getCacheDirPath(), name);
        for (int i = 1; file.exists(); i++)
            file = new File(getCacheDirPath(), i + "_" + name);
        return file.getPath();
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.path);
            out.writeBoolean(item.complete);
            out.writeUTF(item.status.name());
            out.writeInt(item.rank);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.complete = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.rank = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The listener stays behind. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        parcel.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(parcel.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
