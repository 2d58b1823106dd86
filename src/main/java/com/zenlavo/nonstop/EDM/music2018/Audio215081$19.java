package com.zenlavo.nonstop.EDM.music2018;

import android.widget.Toast;

final class Audio215081$19 implements Runnable {
	final Audio215081 outer;

	Audio215081$19(Audio215081 audio)
	{
		super();
		outer = audio;
	}

	/**
	 * Removes dialog 3 and reports the failure in a long toast.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
