package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002513_70da974000_BlankTrackDialog implements  Runnable {
	final Audioplayer_1605002513_70da974000 this$0;
	final AudioItem		val$item;
	Audioplayer_1605002513_70da974000_BlankTrackDialog (Audioplayer_1605002513_70da974000 _this, AudioItem audioitem) {
		this$0 = _this;
		val$item = audioitem;
	}
	@Override
	public final void  run() {
		// Same steps as the track info listener, except artist, album and year are always blank.
		this$0.removeDialog(3);
		this$0.resetTrackFields();
		this$0.prepareTrackDialog();
		AudioItem item = val$item;
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		this$0.applyTrackFields();
		// Set before showDialog so the dialog is built with the new fields.
		this$0.trackInfoVisible = true;
		this$0.showDialog(2);
	}
}
