package com.zenlavo.nonstop.EDM.music2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's tags (title, artist, album, year, genre) with
 * MediaMetadataRetriever; AssetInfoTask reads an asset's the same way. The listener gets them in a
 * LoadedTrack, or LoadedTrack.empty() when the file can't be read.
 */
class MetadataFetchTask extends TrackInfoTask<Object> {

  /** The screens' listener for a file's or an asset's tags. */
  interface MetadataFetchListener {
    void taskStarted();

    void taskFinished(LoadedTrack track);
  }

  private final MetadataFetchListener listener;

  MetadataFetchTask(final MetadataFetchListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPreExecute() {
    listener.taskStarted();
  }

  @Override
  protected LoadedTrack doInBackground(final Object... sources) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      setSource(retriever, sources[0]);
      final LoadedTrack track = new LoadedTrack();
      track.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      track.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      track.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      track.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      track.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      return track;
    } catch (final RuntimeException e) {
      return LoadedTrack.empty();
    } finally {
      try {
        retriever.release();
      } catch (final IOException e) {
        // The retriever is gone either way.
      }
    }
  }

  /** Points the retriever at the source, here the file's URL. */
  void setSource(final MediaMetadataRetriever retriever, final Object url) {
    retriever.setDataSource((String)url, new HashMap<String, String>());
  }

  @Override
  protected void onPostExecute(final LoadedTrack track) {
    listener.taskFinished(track);
  }
}
