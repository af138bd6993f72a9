/*
 * Opens Radio31894's track-info dialog 2 for one audio item using only its title and description,
 * with every other field blank. Unlike the TrackInfo callback, it prepares the view before filling
 * the fields.
 */
package com.mivorio.dev130378.app146358;

final class Radio31894$17 implements Runnable {
  final Radio31894 outer;

  Radio31894$17(Radio31894 radio31894, AudioItem audioitem) {
    outer = radio31894;
    item = audioitem;
  }
  @Override
    public final void run() {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.prepareTrackInfoView();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final AudioItem item;
}
