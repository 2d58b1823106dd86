/*
 * Shows the track-info dialog built from the item alone: after dropping the wait dialog and the
 * pending request, it blanks artist, album, year and shoutcast and keeps only the item's title and
 * description.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class Audio215081_TrackInfoFallbackRunnable implements Runnable {
	final Audio215081 outer;
	final AudioItem item;

	Audio215081_TrackInfoFallbackRunnable(Audio215081 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	public final void run()
	{
		outer.removeDialog(Audio215081.GETTING_TRACK_INFO_DIALOG);
		Audio215081.clearPendingTrackInfo(outer);
		Audio215081.refreshTrackView(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio215081.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(Audio215081.TRACK_INFO_DIALOG);
	}
}
