package com.mivorio.dev130378.app146358;

final class Radio5595$16 implements TrackInfoListener {
    final Radio5595 outer;
    final AudioItem item;

    Radio5595$16(Radio5595 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null info blanks the artist, year and album. This way the dialog never keeps the
        // values from an earlier track.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoTitle = info.title;
            outer.trackInfoAlbum = info.album;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        // The ready flag is set only after every dialog field is filled, just before dialog 2 is
        // shown.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
