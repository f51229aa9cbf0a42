package com.velvino.lgujihanaudyofln;

/**
 * The player's side of a loaded playlist: the PlaylistManagers hand it each playlist they load or
 * expand, and it keeps the one given last.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
