package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002959_8cb9c2d918_PlaylistResultListener
    implements Downloader.PlaylistResultListener
{
    final Audioplayer_1605002959_8cb9c2d918 outer;
    // the AudioItem the result belongs to
    private final AudioItem item;
  
    Audioplayer_1605002959_8cb9c2d918_PlaylistResultListener(final Audioplayer_1605002959_8cb9c2d918 activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(final PlaylistResult result) {
    // Hands the result to the activity together with the item it was requested for.
    outer.handleDownloadResult(item, result);
  }
  
  @Override
  public final void onError(final String url, final int errorCode) {
    // Only error codes -3 and -1 record the URL; other codes are ignored.
    if (errorCode == Downloader.NOT_A_PLAYLIST || errorCode == Downloader.CONNECTION_FAILED) {
      outer.failedUrl = url;
    }
  }
}
