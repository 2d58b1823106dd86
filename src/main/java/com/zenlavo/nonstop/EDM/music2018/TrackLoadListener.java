/*
 * Forwards a loaded track, together with its item, to the activity.
 */
package com.zenlavo.nonstop.EDM.music2018;

/**
 * Passes track-loading callbacks to the owning activity for the given item.
 */
final class TrackLoadListener implements HtmlFetchTask.PlaylistListener {

	final Audio215082 owner;
	final AudioItem item;

	TrackLoadListener(Audio215082 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedTrack) {
		owner.onTrackInfoLoaded(item, loadedTrack);
    }

	@Override
	public final void onError(String html, int statusCode) {
    	// Only codes -1 and -3 keep the HTML in owner.lastHtml; any other code is ignored.
    	switch (statusCode) {
    	case -3:
        case -1:
        	owner.lastHtml = html;
        	break;
        default:
        	break;
    	}
    }
}
