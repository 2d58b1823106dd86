/*
 * Callback run when a track info lookup finishes: it closes dialog 3, copies the item's title and
 * description and the result's artist, album and year into the activity, then refreshes the view
 * and shows dialog 2.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class Audio215080_TrackInfoDoneListener implements DoneListener {
	final Audio215080 audio;
	final AudioItem item;

	Audio215080_TrackInfoDoneListener(final Audio215080 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDone(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result leaves the artist, album and year blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.refreshTrackView();
		audio.showDialog(2);
	}
}
