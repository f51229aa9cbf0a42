/*
 * Supplies PlayerActivity's hooks for this player screen. Loading, reading and storing the
 * playlist all go through the static methods of Audioplayer_1605002513_70da974000_PlaylistManager.
 * Each factory hook builds a fresh helper around this activity, and three of them also take an
 * AudioItem. The helpers set failedUrl, the track fields and trackInfoVisible directly. They reset
 * the fields, refill them and then set trackInfoVisible, while trackDialogClosed only clears it.
 */
package com.velvino.lgujihanaudyofln;

import android.content.Intent;

/** A player screen whose playlist comes from {@link Audioplayer_1605002513_70da974000_PlaylistManager}. */
public class Audioplayer_1605002513_70da974000 extends PlayerActivity {
	/** The URL of the last playlist that could not be downloaded. */
	String failedUrl;

	/** The track fields that dialog 2 shows. */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;

	/** True while dialog 2 shows the track fields. */
	boolean trackInfoVisible;

	@Override
	String managerPrefix() {
		return Audioplayer_1605002513_70da974000_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1605002513_70da974000_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1605002513_70da974000_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605002513_70da974000_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.PlaylistResultListener playlistListener(AudioItem item) {
		return new Audioplayer_1605002513_70da974000_PlaylistResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1605002513_70da974000_TrackInfoListener(this, item);
	}

	@Override
	Runnable blankTrackDialog(AudioItem item) {
		return new Audioplayer_1605002513_70da974000_BlankTrackDialog(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605002513_70da974000_TrackInfoFailureToast(this);
	}

	@Override
	int[] trackLabels() {
		// These labels pair by position with trackFields, from label_title with trackTitle to
		// label_description with trackDescription. Adding a field means adding its label at the
		// same index.
		return new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_year, R.string.label_comment, R.string.label_description};
	}

	@Override
	String[] trackFields() {
		return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription};
	}

	@Override
	void resetTrackFields() {
		// Sets all six fields to empty strings, not null, and hides the flag, so the next fill
		// starts from a clean state.
		trackTitle = trackArtist = trackAlbum = trackYear = trackComment = trackDescription = "";
		trackInfoVisible = false;
	}

	@Override
	void trackDialogClosed() {
		// The fields keep their values after closing. Only resetTrackFields blanks them.
		trackInfoVisible = false;
	}
}
