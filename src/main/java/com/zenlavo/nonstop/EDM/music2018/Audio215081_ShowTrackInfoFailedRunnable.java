package com.zenlavo.nonstop.EDM.music2018;

import android.widget.Toast;

final class Audio215081_ShowTrackInfoFailedRunnable implements Runnable {
	final Audio215081 outer;

	Audio215081_ShowTrackInfoFailedRunnable(Audio215081 audio)
	{
		super();
		outer = audio;
	}

	/**
	 * Removes the wait dialog and reports the failure in a long toast.
	 */
	public final void run()
	{
		outer.removeDialog(Audio215081.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
