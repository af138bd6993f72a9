/*
 * Receives track info for an audio item. It clears the activity's track-info fields, takes title
 * and description from the item, and takes artist, album and year from the result, or blanks them
 * when the result is null. It then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app146358;

    final class Radio7366$16
            implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
            if (trackinfo != null)
            {
                radio.trackInfoArtist = trackinfo.artist;
                radio.trackInfoAlbum = trackinfo.album;
                radio.trackInfoYear = trackinfo.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // Blanked whether or not track info arrived.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            // Prepared only after every field is filled, just before the dialog is shown.
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }

        final Radio7366 radio;
        final AudioItem item;


        Radio7366$16(Radio7366 radio, AudioItem item)      {
            this.radio = radio;
            this.item = item;
        }
    }
