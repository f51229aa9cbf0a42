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
		// Forwards the result together with the item captured when the listener was created.
		outer.handleDownloadResult(item, result);
	}

	@Override
	public final void onError(String errorMsg, int requestId) {
		// Only request ids -3 and -1 record the message. Any other error is dropped.
		if (requestId == Downloader.NOT_A_PLAYLIST || requestId == Downloader.CONNECTION_FAILED) {
			outer.downloadError = errorMsg;
		}
	}
}
