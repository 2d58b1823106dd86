package com.zenlavo.nonstop.EDM.music2018;

final class Audio215078$18 implements Runnable
{
    final Audio215078 this$0;
    final AudioItem val$item;
    
    Audio215078$18(final Audio215078 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio215078.access$5100(this.this$0);
        Audio215078.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio215078.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
