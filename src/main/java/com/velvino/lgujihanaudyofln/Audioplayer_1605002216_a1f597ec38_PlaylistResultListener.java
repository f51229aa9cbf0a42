/*
 * A per-item download callback. onResult hands the result, together with the AudioItem captured at
 * construction, to the activity's handleDownloadResult. onError stores the URL in failedUrl only
 * for NOT_A_PLAYLIST or CONNECTION_FAILED, and every other code changes nothing.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002216_a1f597ec38_PlaylistResultListener implements Downloader.PlaylistResultListener {
	private final AudioItem item;
	final Audioplayer_1605002216_a1f597ec38 owner;
	
	Audioplayer_1605002216_a1f597ec38_PlaylistResultListener(final Audioplayer_1605002216_a1f597ec38 activity, AudioItem item) {
		owner = activity; this.item = item; 
	}
	
	@Override
	public final void onResult(PlaylistResult playlistResult) {
		owner.handleDownloadResult(item, playlistResult);            
	}

	@Override
	public final void onError(String url, int statusCode) {
		// keep the failed URL only for these status codes
		if (statusCode == Downloader.NOT_A_PLAYLIST || statusCode == Downloader.CONNECTION_FAILED) {
			owner.failedUrl = url;
		}
	}
}
