/*
 * Fills the activity's track info fields from the item and the result, then persists them and
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app146358;

/**
 * Shows the received track info in the track info dialog.
 */
final class Radio7358$16 implements TrackInfoListener {
    final Radio7358 activity;
    final AudioItem item;

    Radio7358$16(Radio7358 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo data){
        activity.removeDialog(3);
        activity.clearTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year.
        if(data != null) {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, because this listener has no stream data.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called after the fields and showingTrackInfo are set, so the saved state matches the
        // dialog.
        activity.saveTrackInfoState();
        activity.showDialog(2);
    }
}
