package com.mivorio.dev130378.app146358;

/**
 * Callback that closes dialog 3, fills the owner's track-info fields from the audio item and the
 * fetched artist, album and year, then prepares and shows dialog 2.
 */
final class Radio7364TrackInfoListener implements TrackInfoListener {

    final Radio7364 owner;
    final AudioItem item;

    Radio7364TrackInfoListener(Radio7364 radio7364, AudioItem nowPlayingTitle)
    {
        owner = radio7364;
        item = nowPlayingTitle;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null, so the
        // views always receive text.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set, the reverse of the order in the
        // show-track-info task.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
