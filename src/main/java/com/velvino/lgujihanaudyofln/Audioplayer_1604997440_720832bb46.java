/*
 * Fills in PlayerActivity's hooks for this player screen. The playlist hooks (managerPrefix,
 * createLoadIntent, getCurrentPlaylist, setCurrentPlaylist) pass straight through to the static
 * methods of Audioplayer_1604997440_720832bb46_PlaylistManager, so the current playlist is read
 * and stored there rather than in this activity. The four factory hooks each return a new helper
 * bound to this activity, three of them also to one AudioItem. Those helpers write failedUrl, the
 * track fields and editingTrack directly. trackLabels and trackFields pair by position, from
 * label_url with trackUrl through label_name with trackName.
 */
package com.velvino.lgujihanaudyofln;

import android.content.Intent;

/** A player screen whose playlist comes from {@link Audioplayer_1604997440_720832bb46_PlaylistManager}. */
public class Audioplayer_1604997440_720832bb46 extends PlayerActivity {
	/** The URL of the last playlist that could not be downloaded. */
	String failedUrl;

	/** The track fields that dialog 2 shows. */
	String trackUrl;
	String trackArtist;
	String trackTitle;
	String trackAlbum;
	String trackComment;
	String trackName;

	/** True while dialog 2 shows the track fields. */
	boolean editingTrack;

	@Override
	String managerPrefix() {
		return Audioplayer_1604997440_720832bb46_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1604997440_720832bb46_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1604997440_720832bb46_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1604997440_720832bb46_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.PlaylistResultListener playlistListener(AudioItem item) {
		return new Audioplayer_1604997440_720832bb46_PlaylistResultListener(this, item);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item) {
		return new Audioplayer_1604997440_720832bb46_TrackInfoListener(this, item);
	}

	@Override
	Runnable blankTrackDialog(AudioItem item) {
		return new Audioplayer_1604997440_720832bb46_BlankTrackDialog(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1604997440_720832bb46_TrackInfoFailureToast(this);
	}

	@Override
	int[] trackLabels() {
		return new int[] {R.string.label_url, R.string.label_artist, R.string.label_title, R.string.label_album, R.string.label_comment, R.string.label_name};
	}

	@Override
	String[] trackFields() {
		return new String[] {trackUrl, trackArtist, trackTitle, trackAlbum, trackComment, trackName};
	}

	@Override
	void resetTrackFields() {
		// Blanks all six fields to empty strings and clears editingTrack, so a helper starts from
		// nothing before refilling them.
		trackUrl = trackArtist = trackTitle = trackAlbum = trackComment = trackName = "";
		editingTrack = false;
	}

	@Override
	void trackDialogClosed() {
		// Only the flag is cleared. The field values stay until the next resetTrackFields.
		editingTrack = false;
	}
}
