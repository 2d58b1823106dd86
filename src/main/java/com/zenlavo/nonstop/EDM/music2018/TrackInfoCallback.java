/*
 * DoneListener that runs once track info arrives. It removes dialog 3, clears the pending request
 * and fills the Audio215077 info fields from the AudioItem and the result. It then marks the info
 * loaded, refreshes the track view and shows dialog 2.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class TrackInfoCallback implements DoneListener {
	final Audio215077 outer;
	final AudioItem track;

	TrackInfoCallback(Audio215077 audio, AudioItem item)
	{
		outer = audio;
		track = item;
	}

	@Override
	public void onDone(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio215077.clearPendingTrackInfo(outer);
		outer.infoTitle = track.title;
		// A null result still shows dialog 2, with artist, album and genre blank.
		if (trackInfo != null)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = track.uri;
		Audio215077.resetTrackInfoScroll(outer);
		outer.trackInfoLoaded = true;
		Audio215077.refreshTrackView(outer);
		outer.showDialog(2);
	}
}
