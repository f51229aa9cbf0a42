package com.velvino.lgujihanaudyofln;

/**
 * One track of a playlist. Its public String fields are its details, kept as XML attributes by
 * {@link Playlist}.
 */
public class AudioItem {
	public String url;
	public String name;
	public String title;
	public String description;
	public String path;
	/** "playlist" for a track that is itself a playlist to download. */
	public String type;
}
