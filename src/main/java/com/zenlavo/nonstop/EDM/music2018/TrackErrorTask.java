/*
 * Runnable that, when run, removes dialog 3 from the given Audio215077 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.widget.Toast;

final class TrackErrorTask implements Runnable
{
	final Audio215077 outer;
	
	TrackErrorTask(Audio215077 audio)
	{
		this.outer = audio;
	}
	
	@Override
	public void run()
	{
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
