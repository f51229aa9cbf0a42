/*
 * Receives fetched track details, fills the activity's track fields and shows the track dialog.
 * The title and description always come from the audio item, while artist, album and year come
 * from trackInfo, or are blanked when it is null.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002513_70da974000_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1605002513_70da974000 outer;

	final AudioItem		item;

	Audioplayer_1605002513_70da974000_TrackInfoListener (Audioplayer_1605002513_70da974000 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
		outer.resetTrackFields();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.applyTrackFields();
		outer.trackInfoVisible = true;
		// Here the dialog is prepared after the fields are applied and made visible, just before
		// it is shown.
		outer.prepareTrackDialog();
		outer.showDialog(PlayerActivity.TRACK_DIALOG);
	}

}
