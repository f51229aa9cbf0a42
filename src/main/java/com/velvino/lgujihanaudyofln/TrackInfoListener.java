package com.velvino.lgujihanaudyofln;

/** Receives the tags read from a track, or null when it has none. */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
