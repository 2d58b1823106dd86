package com.zenlavo.nonstop.EDM.music2018;

/**
 * The listener of the track-info callback files for a file's details (TrackInfo, or null when none
 * came). Audio215077 runs its TrackInfoCallback; the other screens' files nothing constructs.
 */
interface DoneListener {
  void onDone(TrackInfo trackInfo);
}
