/*
 * A Runnable that closes the owner's progress dialog and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.velvino.lgujihanaudyofln;

import android.widget.Toast;

final class Audioplayer_1605002216_a1f597ec38_TrackInfoFailureToast implements Runnable {
	final Audioplayer_1605002216_a1f597ec38 owner;
	
	Audioplayer_1605002216_a1f597ec38_TrackInfoFailureToast(final Audioplayer_1605002216_a1f597ec38 activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(PlayerActivity.PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
