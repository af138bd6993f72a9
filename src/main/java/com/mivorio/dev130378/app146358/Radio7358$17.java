package com.mivorio.dev130378.app146358;

/** Shows the track info dialog with only the item's title and description. */
final class Radio7358$17 implements Runnable {
    final Radio7358 activity;
    final AudioItem item;

    Radio7358$17(Radio7358 activity, AudioItem audioItem) {
    this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoDisplay();
        // Only marks the dialog as showing; onPrepareDialog fills it from the fields below.
        activity.saveTrackInfoState();
        activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.showDialog(2);

    }
}
