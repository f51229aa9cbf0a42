/*
 * Passes playlist download results back to the activity and, for two specific error codes, records
 * the failing URL on it.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002513_70da974000_PlaylistResultListener implements Downloader.PlaylistResultListener {
	final Audioplayer_1605002513_70da974000 outer;

	final AudioItem		item;

	Audioplayer_1605002513_70da974000_PlaylistResultListener (Audioplayer_1605002513_70da974000 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		outer.handleDownloadResult(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL. Any other error is dropped.
		if (code == Downloader.NOT_A_PLAYLIST || code == Downloader.CONNECTION_FAILED) {
			// Stores the URL on the activity; other error codes leave failedUrl unchanged.
			outer.failedUrl = url;
		}
	}
}
