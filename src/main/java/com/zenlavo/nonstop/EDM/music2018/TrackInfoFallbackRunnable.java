package com.zenlavo.nonstop.EDM.music2018;

/**
 * Shows the track-info dialog with the item's own title and description when no details arrived in
 * time.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Audio215082 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio215082 service, AudioItem audioItem) {
		owner = service;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Stops the timeout so this dialog is not shown again.
		owner.cancelTrackInfoTimeout();
		owner.dismissPlaylistDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.hideTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
