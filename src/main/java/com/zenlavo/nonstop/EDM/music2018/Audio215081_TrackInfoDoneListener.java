package com.zenlavo.nonstop.EDM.music2018;

final class Audio215081_TrackInfoDoneListener implements DoneListener {
	final Audio215081 outer;
	final AudioItem item;

	Audio215081_TrackInfoDoneListener(Audio215081 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	/**
	 * Fills the track info from trackinfo, or blanks it when trackinfo is null. Title and
	 * description always come from the item. The wait dialog is removed before the track-info dialog is shown.
	 */
	@Override
	public final void onDone(TrackInfo trackinfo)
	{
		outer.removeDialog(Audio215081.GETTING_TRACK_INFO_DIALOG);
		Audio215081.clearPendingTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio215081.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio215081.refreshTrackView(outer);
		outer.showDialog(Audio215081.TRACK_INFO_DIALOG);
	}
}
