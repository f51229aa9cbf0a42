/*
 * Handles the track info result for one AudioItem by clearing the progress dialog, resetting and
 * refilling the activity's track fields, then showing the track dialog. Title and path always come
 * from the item, never from the info, and the comment is always blank.
 */
package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002959_8cb9c2d918_TrackInfoListener
    implements TrackInfoListener
{
    final Audioplayer_1605002959_8cb9c2d918 outer;
    private final AudioItem item;
    
    Audioplayer_1605002959_8cb9c2d918_TrackInfoListener(final Audioplayer_1605002959_8cb9c2d918 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Artist, album and genre become empty strings rather than null when no info arrives.
        // trackInfoReady is set before prepareTrackDialog runs and dialog 2 is shown.
        outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
        outer.resetTrackFields();
        outer.trackTitle = item.title;
        // A null trackInfo leaves the same blank artist, album and genre as the blank-track
        // runnable does for an item without info.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.applyTrackFields();
        outer.trackInfoReady = true;
        outer.prepareTrackDialog();
        outer.showDialog(PlayerActivity.TRACK_DIALOG);
    }
}
