/*
 * A Runnable that takes down the owner's progress dialog and shows the track dialog filled only
 * with the item's title and description. Artist, album, year and comment are set to empty strings,
 * after the reset and prepare calls and before applyTrackFields.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002216_a1f597ec38_BlankTrackDialog implements Runnable {
	private final AudioItem item;
	final Audioplayer_1605002216_a1f597ec38 owner;
	
	Audioplayer_1605002216_a1f597ec38_BlankTrackDialog(final Audioplayer_1605002216_a1f597ec38 activity, AudioItem item) {
		owner = activity; this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(PlayerActivity.PROGRESS_DIALOG);
    	owner.resetTrackFields();
    	
    	owner.prepareTrackDialog();
    	owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		
		owner.applyTrackFields();
		
		owner.trackInfoDialogShown = true;
		owner.showDialog(PlayerActivity.TRACK_DIALOG);
	}
}
