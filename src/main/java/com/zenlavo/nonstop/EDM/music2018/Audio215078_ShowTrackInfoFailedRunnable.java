/*
 * Removes dialog 3 from the owning Audio215078, then shows the unable_to_get_track_info string in
 * a long toast. It keeps no state of its own.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.widget.Toast;

final class Audio215078_ShowTrackInfoFailedRunnable implements Runnable
{
    final Audio215078 owner;
    
    Audio215078_ShowTrackInfoFailedRunnable(final Audio215078 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
