/*
 * Called when a track-info lookup finishes. It closes the wait dialog, clears the pending request,
 * fills the activity's track-info fields from the item and the result, then opens the track-info
 * dialog. A null result leaves artist, album and year empty instead of failing.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class TrackInfoDoneListener implements DoneListener {

	final Audio215082 owner;
	final AudioItem item;

	TrackInfoDoneListener(Audio215082 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onDone(TrackInfo trackInfo) {
		owner.removeDialog(Audio215082.DIALOG_WAIT_FOR_TRACK_INFO);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// The playlist dialog is closed before the track-info dialog opens, so the two are never
		// shown together.
		owner.dismissPlaylistDialog();
		owner.showDialog(Audio215082.DIALOG_SHOW_TRACK_INFO);
	}
}
