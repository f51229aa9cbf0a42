/*
 * Runnable that swaps the progress dialog for the track dialog, filling in the item's URL and name
 * and leaving artist, album, title and comment blank.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1604997440_720832bb46_BlankTrackDialog implements Runnable {

private Audioplayer_1604997440_720832bb46 outer;

private AudioItem item;

Audioplayer_1604997440_720832bb46_BlankTrackDialog
(Audioplayer_1604997440_720832bb46 activity, AudioItem item){
outer = activity;
this.item = item;
}

public final void run(){
outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
outer.resetTrackFields();
outer.prepareTrackDialog();
outer.trackUrl = item.url;
outer.trackArtist = "";
outer.trackAlbum = "";
outer.trackTitle = "";
outer.trackComment = "";
outer.trackName = item.name;
// The values take effect only when assigned after resetTrackFields and before applyTrackFields.
outer.applyTrackFields();
outer.editingTrack = true;
outer.showDialog(PlayerActivity.TRACK_DIALOG);
}}
