package com.zenlavo.nonstop.EDM.music2018;

final class Audio215081$18 implements Runnable {
	final Audio215081 outer;
	final AudioItem item;

	Audio215081$18(Audio215081 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	/**
	 * Shows the track info dialog with only the item's title and description; artist, album, year
	 * and Shoutcast are blank.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		Audio215081.access$5100(outer);
		Audio215081.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio215081.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
