/*
 * Shows the track-info dialog with only the item's own title and description after closing the
 * wait and playlist dialogs. The artist, album, year and shoutcast fields are set empty so that
 * values from an earlier track are not shown.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio215082 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio215082 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio215082.DIALOG_WAIT_FOR_TRACK_INFO);
		owner.clearPendingTrackInfo();
		owner.dismissPlaylistDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// The flag is set before showDialog so that the activity's dialog code sees it already
		// true.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio215082.DIALOG_SHOW_TRACK_INFO);
    }
}
