package com.zenlavo.nonstop.EDM.music2018;

final class Audio215081$17 implements DoneListener {
	final Audio215081 outer;
	final AudioItem item;

	Audio215081$17(Audio215081 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	/**
	 * Fills the track info from trackinfo, or blanks it when trackinfo is null. Title and
	 * description always come from the item. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onDone(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio215081.access$5100(outer);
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
		Audio215081.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio215081.access$5300(outer);
		outer.showDialog(2);
	}
}
