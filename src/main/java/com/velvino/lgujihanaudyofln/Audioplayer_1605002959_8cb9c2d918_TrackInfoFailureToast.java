/*
 * Runnable that removes the activity's progress dialog and then shows a long toast telling the
 * user that track info could not be obtained.
 */
package com.velvino.lgujihanaudyofln;

import android.widget.Toast;

final class Audioplayer_1605002959_8cb9c2d918_TrackInfoFailureToast
    implements Runnable
{
    final Audioplayer_1605002959_8cb9c2d918 outer;
  
    Audioplayer_1605002959_8cb9c2d918_TrackInfoFailureToast(final Audioplayer_1605002959_8cb9c2d918 activity) {
      this.outer = activity;
    }
  
    @Override
    public final void run() {
      outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
