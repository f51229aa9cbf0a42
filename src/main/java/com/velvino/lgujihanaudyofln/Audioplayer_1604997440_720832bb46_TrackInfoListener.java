/*
 * Fills the activity's track fields from fetched track info and then opens the track dialog in
 * editing mode for the given item.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1604997440_720832bb46_TrackInfoListener implements TrackInfoListener {

private Audioplayer_1604997440_720832bb46 outer = null;
private AudioItem item = null;

Audioplayer_1604997440_720832bb46_TrackInfoListener(Audioplayer_1604997440_720832bb46 outer, AudioItem item){
this.outer = outer;
this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo info){
outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
outer.resetTrackFields();
outer.trackUrl = item.url;
// A null info still opens the dialog, with artist, title and album set to empty strings; the
// comment is always blank and the name comes from the item.
if (info != null){
outer.trackArtist = info.artist;
outer.trackTitle = info.title;
outer.trackAlbum = info.album; 
} else {
outer.trackArtist = "";
outer.trackTitle = "";
outer.trackAlbum = ""; 
}
outer.trackComment = "";
outer.trackName = item.name;
outer.applyTrackFields();
outer.editingTrack = true;
outer.prepareTrackDialog();
outer.showDialog(PlayerActivity.TRACK_DIALOG);
}}
