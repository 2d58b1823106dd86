package com.zenlavo.nonstop.EDM.music2018;

/**
 * Listener tied to one AudioItem; each loaded track is passed to the activity along with that
 * item.
 */
final class Audio215078$16 implements HtmlFetchTask.PlaylistListener
{
    final Audio215078 this$0;
    final AudioItem val$item;
    
    Audio215078$16(final Audio215078 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackLoaded(final LoadedTrack loadedTrack) {
        Audio215078.access$3100(this.this$0, this.val$item, loadedTrack);
    }
    
    @Override
    public final void onError(final String lastTrackInfoHtml, final int n) {
        // Codes -1 and -3 store the info HTML. Code -2 and any other code leave lastTrackInfoHtml
        // unchanged.
        switch (n) {
            case -1:
            case -3:
                this.this$0.lastTrackInfoHtml = lastTrackInfoHtml;
            case -2:
                break;
        }
    }
}
