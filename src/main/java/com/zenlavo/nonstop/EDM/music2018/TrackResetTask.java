/*
 * Runnable that shows dialog 2 with only the AudioItem's title and URI, blanking artist, album,
 * genre and comment. Unlike TrackInfoCallback, it refreshes the track view before filling the
 * fields and setting trackInfoLoaded.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class TrackResetTask implements Runnable
{
	final Audio215077 outer;
	final AudioItem track;
	
	TrackResetTask(Audio215077 audio, AudioItem item)
	{
		this.outer = audio;
		this.track = item;
	}
	
	@Override
	public void run()
	{
		this.outer.removeDialog(3);
		Audio215077.clearPendingTrackInfo(this.outer);
		Audio215077.refreshTrackView(this.outer);
		this.outer.infoTitle = this.track.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.track.uri;
		Audio215077.resetTrackInfoScroll(this.outer);
		this.outer.trackInfoLoaded = true;
		this.outer.showDialog(2);
	}
}
