package com.zenlavo.nonstop.EDM.music2018;

/**
 * The listener of the track-info callback files for a file's details (TrackInfo, or null when none
 * came). Nothing constructs those files (shared/NAMING.md rule 5).
 */
interface DoneListener {
  void onDone(TrackInfo trackInfo);
}
