package com.velvino.lgujihanaudyofln;

import android.content.Intent;

/** A player screen whose playlist comes from {@link Audioplayer_1605002959_8cb9c2d918_PlaylistManager}. */
public class Audioplayer_1605002959_8cb9c2d918 extends PlayerActivity {
	/** The URL of the last playlist that could not be downloaded. */
	String failedUrl;

	/** The track fields that dialog 2 shows. */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;

	/** True while dialog 2 shows the track fields. */
	boolean trackInfoReady;

	@Override
	String managerPrefix() {
		return Audioplayer_1605002959_8cb9c2d918_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1605002959_8cb9c2d918_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1605002959_8cb9c2d918_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605002959_8cb9c2d918_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.PlaylistResultListener playlistListener(AudioItem item) {
		return new Audioplayer_1605002959_8cb9c2d918_PlaylistResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1605002959_8cb9c2d918_TrackInfoListener(this, item);
	}

	@Override
	Runnable blankTrackDialog(AudioItem item) {
		return new Audioplayer_1605002959_8cb9c2d918_BlankTrackDialog(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605002959_8cb9c2d918_TrackInfoFailureToast(this);
	}

	@Override
	int[] trackLabels() {
		return new int[] {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_genre, R.string.label_comment, R.string.label_path};
	}

	@Override
	String[] trackFields() {
		return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath};
	}

	@Override
	void resetTrackFields() {
		trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackPath = "";
		trackInfoReady = false;
	}

	@Override
	void trackDialogClosed() {
		trackInfoReady = false;
	}
}
