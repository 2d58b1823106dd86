package com.zenlavo.nonstop.EDM.music2018;

/**
 * Fills the owner's track-info fields and swaps the pending dialog for the track-info dialog.
 */
final class TrackInfoDoneListener implements DoneListener {

	final Audio215082 owner;
	final AudioItem item;

	TrackInfoDoneListener(Audio215082 service, AudioItem audioItem) {
		owner = service;
		item = audioItem;
	}

	@Override
	public final void onDone(TrackInfo iceCastTrackInfo) {
		owner.removeDialog(3);
		// Cancelling the timeout stops the fallback runnable from showing the dialog a second
		// time.
		owner.cancelTrackInfoTimeout();
		owner.trackInfoTitle = item.title;
		if (iceCastTrackInfo != null) {
			owner.trackInfoArtist = iceCastTrackInfo.artist;
			owner.trackInfoAlbum = iceCastTrackInfo.album;
			owner.trackInfoYear = iceCastTrackInfo.year;
		} else {
			// Blank values keep the previous track's details from showing when none were returned.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.hideTrackInfo();
		owner.showingTrackInfo = true;
		owner.dismissPlaylistDialog();
		owner.showDialog(2);
	}
}
