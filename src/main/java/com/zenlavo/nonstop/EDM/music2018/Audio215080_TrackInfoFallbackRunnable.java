/*
 * Shows dialog 2 on the Audio215080 with the item's title and description, once dialog 3 and the
 * pending track info are cleared. Artist, album, year and Shoutcast are left blank.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class Audio215080_TrackInfoFallbackRunnable implements Runnable {
	final Audio215080 audio;
	final AudioItem item;

	Audio215080_TrackInfoFallbackRunnable(final Audio215080 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		// This runs before any of the fields below are assigned.
		audio.refreshTrackView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
