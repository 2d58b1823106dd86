package com.zenlavo.nonstop.EDM.music2018;

final class Audio215078$17 implements DoneListener
{
    final Audio215078 this$0;
    final AudioItem val$item;
    
    Audio215078$17(final Audio215078 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onDone(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields and showingTrackInfo are set
        // before showDialog(2).
        this.this$0.removeDialog(3);
        Audio215078.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio215078.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio215078.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
