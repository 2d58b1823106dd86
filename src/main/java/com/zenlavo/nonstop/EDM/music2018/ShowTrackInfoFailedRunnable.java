/*
 * Closes the activity's wait-for-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable implements Runnable {

	final Audio215082 owner;

	ShowTrackInfoFailedRunnable(Audio215082 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio215082.DIALOG_WAIT_FOR_TRACK_INFO);
		Toast.makeText(owner, owner.getText(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
    }
}
