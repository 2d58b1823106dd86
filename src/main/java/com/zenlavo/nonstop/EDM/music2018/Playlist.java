package com.zenlavo.nonstop.EDM.music2018;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A screen's list of tracks, shared as one instance by the screen, its playlist manager and
 * AudioService: the items, the current track, the order they play in by the repeat and shuffle
 * modes, and the key (id) it is stored under. The id's directory part is the asset folder.
 */
public class Playlist {
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current track moves on: a user's request, or the end of a track, which ONE_TRACK repeats. */
    enum AdvanceReason { MANUAL, AUTOMATIC }

    enum LoadMode { AUTOMATIC }

    /**
     * The kind of a track; the R.array.*_track_types arrays name it in lower case: "asset" (a file
     * in the app's assets, under the playlist's folder), "file" (a remote audio file that can be
     * downloaded) or "stream" (a live stream). An entry whose file is a playlist file (.m3u or .pls)
     * is expanded into the tracks it lists, each of the entry's kind.
     */
    enum TrackType {
        ASSET, FILE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    String id, title, folder, description, author, category, artwork, genre, sortOrder, info;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the items were made, so a saved copy ages from its expansion, not from its last save. */
    long timestamp = System.currentTimeMillis();
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE, made by shuffle(). */
    private int[] order;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        folder = folderOf(id);
    }

    private static String folderOf(String id) {
        return id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    String getEntry(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Under SHUFFLE the track picked leads the play order, so next() plays every other after it. */
    void setCurrentIndex(int index) {
        currentIndex = index;
        if (shuffleMode == ShuffleMode.SHUFFLE && isValidIndex(index)) {
            int place = placeOf(index);
            order[place] = order[0];
            order[0] = index;
        }
    }

    /** The index of this very item (AudioItem keeps Object's equals), or -1. */
    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same stored playlist: a reloaded or expanded copy of a screen's list has its id. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameInstance(Object other) {
        return this == other;
    }

    /** Called by the screens before they merge the service's list into a new one; the lists need no preparing. */
    static void beginMerge() {
    }

    /** A new random play order for SHUFFLE, led by the current track; the items keep their places in the list. */
    void shuffle() {
        int[] shuffled = new int[items.size()];
        Random random = new Random();
        for (int i = 0; i < shuffled.length; i++) {
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }
        order = shuffled;
        setCurrentIndex(currentIndex);
    }

    private int indexAt(int place) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return place;
        }
        if (order == null) {
            shuffle();
        }
        return order[place];
    }

    private int placeOf(int index) {
        for (int place = 0; place < items.size(); place++) {
            if (indexAt(place) == index) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order; without a current track, to the first. At the end it
     * wraps under ALL_TRACKS, else stays and returns false. ONE_TRACK keeps the track at its end.
     */
    boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int place = placeOf(currentIndex) + 1;
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            place = 0;
        }
        currentIndex = indexAt(place);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps under ALL_TRACKS, else stays on it. */
    void previous() {
        if (!items.isEmpty()) {
            int place = placeOf(currentIndex) - 1;
            if (place < 0) {
                place = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
            }
            currentIndex = indexAt(place);
        }
    }

    /** True when an entry of the arrays is a playlist file, which the playlist manager expands. */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        for (String file : context.getResources().getStringArray(filesId)) {
            if (isListFile(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isListFile(String file) {
        String name = file.toLowerCase(Locale.US);
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    /** Where an asset of a playlist is: its name under the playlist's folder, if it has one. */
    static String assetPath(String folder, String name) {
        return folder == null || folder.isEmpty() ? name : folder + "/" + name;
    }

    private static String readText(InputStream in) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
            return text.toString();
        }
    }

    /**
     * Builds a Playlist. A screen fills it from its four parallel track arrays (addTracks); its
     * playlist manager expands them (expand) on its worker thread, where cancel() stops it.
     */
    static class PlaylistExpander {
        String storageKey, title, description, author, category, artwork, genre, sortOrder, info, ownerClassName;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started, finished, failed, cancelled;
        private volatile HttpURLConnection connection;
        private volatile FutureTask<String> fetch;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            storageKey = id;
            this.title = title;
        }

        /** For arrays with no playlist file (see isExpandable), so nothing is fetched. */
        PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * One track for each index that all four arrays have; a playlist file is read (from a URL,
         * or from the assets under the folder) and gives a track for each entry it lists.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
            try {
                for (int i = 0; i < count && !cancelled; i++) {
                    TrackType type = TrackType.valueOf(types[i].toUpperCase(Locale.US));
                    if (isListFile(files[i])) {
                        addListed(files[i], descriptions[i], type);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            finished = true;
            return this;
        }

        private void addListed(String file, String description, TrackType type) throws IOException {
            URL base = null;
            String text;
            if (file.startsWith("http://") || file.startsWith("https://")) {
                base = new URL(file);
                connection = (HttpURLConnection) base.openConnection();
                HttpURLConnection opened = connection;
                // Read on a thread of its own, so that a cancel ends the wait at once: its
                // disconnect misses a connection not made yet, or made anew after it.
                FutureTask<String> reading = new FutureTask<>(() -> {
                    try {
                        return readText(opened.getInputStream());
                    } finally {
                        opened.disconnect();
                    }
                });
                fetch = reading;
                if (cancelled) {
                    return;
                }
                new Thread(reading).start();
                try {
                    text = reading.get();
                } catch (CancellationException e) {
                    return;
                } catch (InterruptedException | ExecutionException e) {
                    throw new IOException(e);
                }
            } else {
                text = readText(AndromoApplication.getAppContext().getAssets().open(assetPath(folderOf(storageKey), file)));
            }
            // An .m3u lists a location a line, each after its optional "#EXTINF:seconds,title"; a
            // .pls has the keys FileN and TitleN.
            boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
            List<String[]> listed = new ArrayList<>();
            Map<String, String> keys = new HashMap<>();
            String entryTitle = null;
            for (String line : text.split("\n")) {
                line = line.trim();
                int equals = line.indexOf('=');
                if (pls) {
                    if (equals > 0) {
                        keys.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    entryTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    listed.add(new String[] {line, entryTitle});
                    entryTitle = null;
                }
            }
            for (int n = 1; keys.containsKey("file" + n); n++) {
                listed.add(new String[] {keys.get("file" + n), keys.get("title" + n)});
            }
            for (String[] entry : listed) {
                String location = base != null ? new URL(base, entry[0]).toString() : entry[0];
                String name = entry[1] != null && !entry[1].isEmpty() ? entry[1] : location.substring(location.lastIndexOf('/') + 1);
                items.add(new AudioItem(location, name, description, type));
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(storageKey, title, items);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.sortOrder = sortOrder;
            playlist.info = info;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            cancelled = true;
            FutureTask<String> waiting = fetch;
            if (waiting != null) {
                waiting.cancel(false);
            }
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's files dir. read() takes the file in and sets
     * the timestamp, toPlaylist() gives the playlist read; cancelMode stops a read between tracks.
     */
    static class PlaylistStore {
        enum CancelMode { NONE, CANCEL }

        volatile CancelMode cancelMode = CancelMode.NONE;
        long timestamp;
        private Playlist playlist;
        private volatile boolean reading, writing, failed;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is no saved playlist sets isFailed(). */
        void read(Context context, String filename) throws IOException {
            reading = true;
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), TrackType.valueOf(track.getString("type"))));
                }
                timestamp = json.getLong("timestamp");
                Playlist read = new Playlist(json.getString("id"), json.optString("title", null), items);
                read.timestamp = timestamp;
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                read.artwork = json.optString("artwork", null);
                read.genre = json.optString("genre", null);
                read.sortOrder = json.optString("sortOrder", null);
                read.info = json.optString("info", null);
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                reading = false;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).putOpt("title", item.title)
                            .putOpt("description", item.description).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", playlist.timestamp).put("id", playlist.id)
                        .putOpt("title", playlist.title).putOpt("description", playlist.description)
                        .putOpt("author", playlist.author).putOpt("category", playlist.category)
                        .putOpt("artwork", playlist.artwork).putOpt("genre", playlist.genre)
                        .putOpt("sortOrder", playlist.sortOrder).putOpt("info", playlist.info).put("items", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }
    }
}
