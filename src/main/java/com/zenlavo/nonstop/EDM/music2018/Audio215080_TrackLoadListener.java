package com.zenlavo.nonstop.EDM.music2018;

final class Audio215080_TrackLoadListener implements HtmlFetchTask.PlaylistListener {
	final Audio215080 audio;
	final AudioItem item;

	Audio215080_TrackLoadListener(final Audio215080 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack loadedTrack) {
		audio.showTrackInfo(item, loadedTrack);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are
		// ignored.
		switch (code) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
