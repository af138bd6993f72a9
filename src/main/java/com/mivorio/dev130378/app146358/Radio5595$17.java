/*
 * Runnable that removes dialog 3, clears earlier track-info state and shows dialog 2 filled only
 * from the item's own title and description, with artist, year, album and Shoutcast fields set to
 * empty strings.
 */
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
        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
