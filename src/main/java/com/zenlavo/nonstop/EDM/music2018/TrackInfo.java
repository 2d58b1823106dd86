package com.zenlavo.nonstop.EDM.music2018;

/**
 * A file's details as the track-info callback files read them (see DoneListener).
 */
final class TrackInfo {
  String artist;
  String album;
  String year;
  String genre;
}
