/*
 * Removes dialog 3 from the given Audio215080, then shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.widget.Toast;

final class Audio215080_ShowTrackInfoFailedRunnable implements Runnable {
	final Audio215080 audio;

	Audio215080_ShowTrackInfoFailedRunnable(final Audio215080 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
