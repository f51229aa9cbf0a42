/*
 * Passes a playlist download result for one item to the activity; on error it records the URL only
 * for the not-a-playlist and connection-failed codes.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1604997440_720832bb46_PlaylistResultListener implements Downloader.PlaylistResultListener {

private Audioplayer_1604997440_720832bb46 outer;

private AudioItem item;
Audioplayer_1604997440_720832bb46_PlaylistResultListener
(Audioplayer_1604997440_720832bb46 activity, AudioItem item){
outer = activity;
this.item = item;
}

@Override
public final void onResult(final PlaylistResult result){
outer.handleDownloadResult(item, result);
}

@Override
public final void onError(String url, int code){
// Other error codes leave failedUrl unchanged.
if (code == Downloader.NOT_A_PLAYLIST || code == Downloader.CONNECTION_FAILED)
outer.failedUrl = url;
}
}
