package com.mivorio.dev130378.app146358;

final class Radio5595$17 implements Runnable {
    final Radio5595 outer;
    final AudioItem item;

    Radio5595$17(Radio5595 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio5595.access$5200(outer);
        Radio5595.access$5400(outer);
        // The fields are filled as for a null track info: item title and description, everything
        // else blank.
        outer.dialogItemTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogTitle = "";
        outer.dialogAlbum = "";
        outer.dialogNotes = "";
        outer.dialogItemDescription = item.description;
        Radio5595.access$5000(outer);
        outer.trackInfoDialogReady = true;
        outer.showDialog(2);
    }
}
