/*
 * Passes a loaded track, with the item it was requested for, on to Audio215081.onTrackInfoLoaded;
 * on error it keeps the returned html only for codes -1 and -3.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class Audio215081_TrackLoadListener implements HtmlFetchTask.PlaylistListener {
	final Audio215081 outer;
	final AudioItem item;

	Audio215081_TrackLoadListener(Audio215081 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loaded)
	{
		Audio215081.onTrackInfoLoaded(outer, item, loaded);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Any other code returns without touching lastBadHtml.
		switch(code)
		{
			default:
				return;
			case -1:
			case -3:
				break;
		}
		outer.lastBadHtml = html;
	}
}
