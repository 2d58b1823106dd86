/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and clearing the pending track info on the owning Audio215078. Artist, album, year and Shoutcast
 * are all blanked.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class Audio215078_TrackInfoFallbackRunnable implements Runnable
{
    final Audio215078 owner;
    final AudioItem item;
    
    Audio215078_TrackInfoFallbackRunnable(final Audio215078 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio215078.clearPendingTrackInfo(this.owner);
        // refreshTrackView runs here before any track-info field or showingTrackInfo is assigned.
        Audio215078.refreshTrackView(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio215078.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
