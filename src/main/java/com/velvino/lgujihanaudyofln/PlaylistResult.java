package com.velvino.lgujihanaudyofln;

/** A playlist that Downloader fetched, with the URL it came from. */
final class PlaylistResult {
	final String url;
	final Playlist playlist;

	PlaylistResult(String url, Playlist playlist) {
		this.url = url;
		this.playlist = playlist;
	}
}
