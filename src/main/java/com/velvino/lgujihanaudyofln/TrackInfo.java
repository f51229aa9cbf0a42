package com.velvino.lgujihanaudyofln;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The tags of an audio track. */
final class TrackInfo {
	String artist;
	String title;
	String album;
	String year;
	String genre;

	/**
	 * Reads the tags of the track at url; null when it has none of them. Throws a RuntimeException,
	 * such as IllegalArgumentException, when the track cannot be read.
	 */
	static TrackInfo read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			boolean none = info.artist == null && info.title == null && info.album == null
					&& info.year == null && info.genre == null;
			return none ? null : info;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// the tags are read by then
			}
		}
	}
}
