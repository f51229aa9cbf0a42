package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002513_70da974000_PlaylistResultListener implements Downloader.PlaylistResultListener {
	final Audioplayer_1605002513_70da974000 this$0;

	final AudioItem		val$item;

	Audioplayer_1605002513_70da974000_PlaylistResultListener (Audioplayer_1605002513_70da974000 _this, AudioItem audioitem) {
		this$0 = _this;
		val$item = audioitem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		// Forwards the result together with the item captured when the listener was created.
		this$0.handleDownloadResult(val$item, result);
	}

	@Override
	public final void onError(String errorMsg, int requestId) {
		// Only request ids -3 and -1 record the message. Any other error is dropped.
		if (requestId == -3 || requestId == -1) {
			this$0.downloadError = errorMsg;
		}
	}
}
