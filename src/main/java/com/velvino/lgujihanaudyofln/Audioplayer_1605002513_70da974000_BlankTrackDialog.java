/*
 * Shows the track dialog for an item without fetched track details, using only the item's title
 * and description and leaving artist, album, year and comment empty.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002513_70da974000_BlankTrackDialog implements  Runnable {
	final Audioplayer_1605002513_70da974000 outer;
	final AudioItem		item;
	Audioplayer_1605002513_70da974000_BlankTrackDialog (Audioplayer_1605002513_70da974000 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
	@Override
	public final void  run() {
		// The progress dialog is removed first, then the fields are reset and the dialog prepared
		// before the values are applied.
		outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
		outer.resetTrackFields();
		outer.prepareTrackDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.applyTrackFields();
		outer.trackInfoVisible = true;
		outer.showDialog(PlayerActivity.TRACK_DIALOG);
	}
}
