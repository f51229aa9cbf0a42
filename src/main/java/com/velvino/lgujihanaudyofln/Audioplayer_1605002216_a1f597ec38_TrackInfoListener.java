/*
 * Fills the activity's six track fields when a track-info lookup returns, then opens the track
 * dialog. Title and description come from the captured AudioItem. Artist, album and year come from
 * info, or are empty when info is null, and comment is always empty.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002216_a1f597ec38_TrackInfoListener implements TrackInfoListener {
	private final AudioItem item;
	final Audioplayer_1605002216_a1f597ec38 owner;
	
	Audioplayer_1605002216_a1f597ec38_TrackInfoListener(final Audioplayer_1605002216_a1f597ec38 activity, AudioItem item) {
		owner = activity; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(PlayerActivity.PROGRESS_DIALOG);
    	owner.resetTrackFields();
    	owner.trackInfoTitle = item.title;
    	if (info != null) {
    		owner.trackInfoArtist = info.artist;
    		owner.trackInfoAlbum = info.album;
    		owner.trackInfoYear = info.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoComment = "";
    	owner.trackInfoDescription = item.description;  
		owner.applyTrackFields();
		// Set before showDialog(2), so the dialog opens with these fields already filled.
		owner.trackInfoDialogShown = true;
		// Runs after the fields are applied and the flag is set. The blank-dialog helper does the
		// reverse and calls it before assigning any field.
		owner.prepareTrackDialog();
		owner.showDialog(PlayerActivity.TRACK_DIALOG);
	}
}
