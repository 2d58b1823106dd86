/*
 * Forwards fetch callbacks for one item to its owning Audio215078: a loaded track goes to
 * onTrackInfoLoaded, and some error codes keep the returned HTML on the owner.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class Audio215078_TrackLoadListener implements HtmlFetchTask.PlaylistListener
{
    final Audio215078 owner;
    final AudioItem item;
    
    Audio215078_TrackLoadListener(final Audio215078 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(final LoadedTrack loadedTrack) {
        Audio215078.onTrackInfoLoaded(this.owner, this.item, loadedTrack);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Cases -1 and -3 fall through to store the HTML; -2 and any other code leave the owner
        // unchanged.
        switch (code) {
            case -1:
            case -3:
                this.owner.lastTrackInfoHtml = html;
            case -2:
                break;
        }
    }
}
