/*
 * Runnable that removes the progress dialog and shows a long toast saying track info could not be
 * obtained, using the activity as the toast's context.
 */
package com.velvino.lgujihanaudyofln;

import android.widget.Toast;

final class Audioplayer_1604997440_720832bb46_TrackInfoFailureToast implements Runnable {

private Audioplayer_1604997440_720832bb46 outer;

Audioplayer_1604997440_720832bb46_TrackInfoFailureToast(Audioplayer_1604997440_720832bb46 activity){
outer = activity;}

public final void run(){
outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}}
