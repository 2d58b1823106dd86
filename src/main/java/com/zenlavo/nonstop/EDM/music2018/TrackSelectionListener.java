/*
 * PlaylistListener bound to one Audio215077 and one AudioItem: a loaded track is passed, with that
 * item, to Audio215077.onTrackInfoLoaded.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class TrackSelectionListener implements HtmlFetchTask.PlaylistListener
{
	final Audio215077 outer;
	final AudioItem track;
	
	TrackSelectionListener(Audio215077 audio, AudioItem item)
	{
		this.outer = audio;
		this.track = item;
	}
	
	@Override
	public void onTrackLoaded(LoadedTrack loadedTrack)
	{
		Audio215077.onTrackInfoLoaded(this.outer, this.track, loadedTrack);
	}
	
	@Override
	public void onError(String message, int status)
	{
		// Only statuses -3 and -1 store the message in statusMessage; every other status is
		// ignored.
		switch (status)
		{
			default:
				break;
			case -3:
			case -1:
				this.outer.statusMessage = message;
		}
	}
}
