package com.velvino.lgujihanaudyofln;

final class Audioplayer_1605002959_8cb9c2d918_BlankTrackDialog
    implements Runnable
{
    final Audioplayer_1605002959_8cb9c2d918 outer;
  
    private final AudioItem item;
    Audioplayer_1605002959_8cb9c2d918_BlankTrackDialog(final Audioplayer_1605002959_8cb9c2d918 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
  
    @Override
    public final void run() {
      // Leaves the same empty fields as a null track info, but here prepareTrackDialog runs before the
      // fields are set rather than after.
      outer.removeDialog(PlayerActivity.PROGRESS_DIALOG);
      
      outer.resetTrackFields();
      
      outer.prepareTrackDialog();
      
      // no track info available, so clear the details
      outer.trackTitle = item.title;
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
      outer.trackComment = "";
      outer.trackPath = item.path;
      
      outer.applyTrackFields();
      
      outer.trackInfoReady = true;
      outer.showDialog(PlayerActivity.TRACK_DIALOG);
    }
}
