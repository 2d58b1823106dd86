/*
 * When a track-info lookup for one AudioItem finishes, copies the result into the owning
 * Audio215078's trackInfo fields and shows dialog 2 in place of dialog 3. Title and description
 * always come from the stored item. Artist, album and year come from the TrackInfo, or are left
 * blank when it is null.
 */
package com.zenlavo.nonstop.EDM.music2018;

final class Audio215078_TrackInfoDoneListener implements DoneListener
{
    final Audio215078 owner;
    final AudioItem item;
    
    Audio215078_TrackInfoDoneListener(final Audio215078 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDone(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields and showingTrackInfo are set
        // before showDialog(2).
        this.owner.removeDialog(3);
        Audio215078.clearPendingTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on both branches, whether or not a TrackInfo arrived.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio215078.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio215078.refreshTrackView(this.owner);
        this.owner.showDialog(2);
    }
}
