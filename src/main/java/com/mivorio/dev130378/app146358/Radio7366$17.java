/*
 * Shows the track-info dialog for an item with only its title and description; every other field
 * is blank.
 */
package com.mivorio.dev130378.app146358;

    final class Radio7366$17
            implements Runnable
    {

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            // Unlike the listener in Radio7366$16, this prepares the dialog before the fields are
            // filled.
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }

        final Radio7366 radio;
        final AudioItem item;


        Radio7366$17(Radio7366 radio, AudioItem item)      {
            this.radio = radio;
            this.item = item;
        }
    }
