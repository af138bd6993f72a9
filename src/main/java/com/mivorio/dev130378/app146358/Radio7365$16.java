/*
 * Track-info callback that fills the activity's track-info fields for one item and opens dialog 2
 * after removing dialog 3. The title and description come from the item; artist, album and year
 * come from the TrackInfo, or are empty when it is null; the shoutcast field is cleared. Fields
 * are set before the UI refresh and the dialog is shown.
 */
package com.mivorio.dev130378.app146358;

final class Radio7365$16 implements TrackInfoListener {

    final Radio7365 activity;

    final AudioItem item;

    Radio7365$16(Radio7365 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoUi();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
