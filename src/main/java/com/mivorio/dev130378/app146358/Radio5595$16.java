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
        Radio5595.access$5200(outer);
        outer.dialogItemTitle = item.title;
        // A null info blanks the artist, title and album. This way the dialog never keeps the
        // values from an earlier track.
        if (info != null) {
            outer.dialogArtist = info.artist;
            outer.dialogTitle = info.title;
            outer.dialogAlbum = info.album;
        } else {
            outer.dialogArtist = "";
            outer.dialogTitle = "";
            outer.dialogAlbum = "";
        }
        outer.dialogNotes = "";
        outer.dialogItemDescription = item.description;
        Radio5595.access$5000(outer);
        // The ready flag is set only after every dialog field is filled, just before dialog 2 is
        // shown.
        outer.trackInfoDialogReady = true;
        Radio5595.access$5400(outer);
        outer.showDialog(2);
    }
}
