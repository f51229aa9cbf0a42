package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002513_70da974000_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1605002513_70da974000 this$0;

	final AudioItem		val$item;

	Audioplayer_1605002513_70da974000_TrackInfoListener (Audioplayer_1605002513_70da974000 _this, AudioItem audioitem)
	{
		this$0 = _this;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackFields();
		AudioItem item = val$item;
		this$0.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track do not
		// remain.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// The comment field is always cleared.
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		this$0.applyTrackFields();
		this$0.trackInfoVisible = true;
		this$0.prepareTrackDialog();
		this$0.showDialog(2);
	}

}
