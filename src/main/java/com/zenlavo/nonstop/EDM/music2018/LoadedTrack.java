package com.zenlavo.nonstop.EDM.music2018;

/**
 * What a track-info fetch found: a live stream's SHOUTcast status (HtmlFetchTask), or a file's
 * tags (MetadataFetchTask, AssetInfoTask). empty() is the one "nothing to show" value, and callers
 * compare with it by reference.
 */
final class LoadedTrack {

  private static final LoadedTrack EMPTY = new LoadedTrack();

  /** The stream's status: non-zero while the stream is up. */
  int status;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  /** In kbit/s. */
  int bitrate;
  /** The song the stream plays now, "" when it names none. */
  String songTitle = "";

  /** A file's tags; null where the file has none. */
  String title;
  String artist;
  String album;
  String year;
  String genre;

  static LoadedTrack empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }
}
