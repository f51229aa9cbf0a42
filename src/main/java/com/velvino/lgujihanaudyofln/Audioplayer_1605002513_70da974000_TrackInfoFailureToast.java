/*
 * Closes the progress dialog and shows a long toast saying track information could not be fetched.
 */
package com.velvino.lgujihanaudyofln;

import android.widget.Toast;

final class Audioplayer_1605002513_70da974000_TrackInfoFailureToast implements  Runnable {
	final Audioplayer_1605002513_70da974000 outer;

	Audioplayer_1605002513_70da974000_TrackInfoFailureToast (Audioplayer_1605002513_70da974000 activity) {
		outer = activity;
	}
	@Override
	public final void  run() {
		outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
