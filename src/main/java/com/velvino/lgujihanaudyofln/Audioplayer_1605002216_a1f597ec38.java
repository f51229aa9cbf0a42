/*
 * Gives PlayerActivity the hooks for this player screen. The playlist hooks delegate to the static
 * methods of Audioplayer_1605002216_a1f597ec38_PlaylistManager. The four factory hooks return new
 * helpers that hold this activity, three of them also an AudioItem. Those helpers write failedUrl,
 * the trackInfo fields and trackInfoDialogShown directly. The track helpers call resetTrackFields
 * before filling the fields and set trackInfoDialogShown afterwards, and trackDialogClosed clears
 * that flag again.
 */
package com.velvino.lgujihanaudyofln;

import android.content.Intent;

/** A player screen whose playlist comes from {@link Audioplayer_1605002216_a1f597ec38_PlaylistManager}. */
public class Audioplayer_1605002216_a1f597ec38 extends PlayerActivity {
	/** The URL of the last playlist that could not be downloaded. */
	String failedUrl;

	/** The track fields that dialog 2 shows. */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoComment;
	String trackInfoDescription;

	/** True while dialog 2 shows the track fields. */
	boolean trackInfoDialogShown;

	@Override
	String managerPrefix() {
		return Audioplayer_1605002216_a1f597ec38_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1605002216_a1f597ec38_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1605002216_a1f597ec38_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605002216_a1f597ec38_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.PlaylistResultListener playlistListener(AudioItem item) {
		return new Audioplayer_1605002216_a1f597ec38_PlaylistResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1605002216_a1f597ec38_TrackInfoListener(this, item);
	}

	@Override
	Runnable blankTrackDialog(AudioItem item) {
		return new Audioplayer_1605002216_a1f597ec38_BlankTrackDialog(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605002216_a1f597ec38_TrackInfoFailureToast(this);
	}

	@Override
	int[] trackLabels() {
		// These six labels match trackFields by position, from label_title with trackInfoTitle to
		// label_description with trackInfoDescription, so the two arrays have to change together.
		return new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_year, R.string.label_comment, R.string.label_description};
	}

	@Override
	String[] trackFields() {
		return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription};
	}

	@Override
	void resetTrackFields() {
		// Empty strings rather than null, so every field starts blank until a helper assigns it.
		// Resetting also clears the shown flag.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoComment = trackInfoDescription = "";
		trackInfoDialogShown = false;
	}

	@Override
	void trackDialogClosed() {
		// Leaves the field values in place. Only the flag is dropped.
		trackInfoDialogShown = false;
	}
}
