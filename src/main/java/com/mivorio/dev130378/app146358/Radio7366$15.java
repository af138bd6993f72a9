package com.mivorio.dev130378.app146358;

// Passes fetched stream info on to the activity and remembers the response of some failed fetches.


    final class Radio7366$15
            implements StreamInfoTask.FetchListener
    {

        @Override
        public final void onStreamInfo(StreamInfo streaminfo)
        {
            radio.showTrackInfo(item, streaminfo);
        }

        @Override
        public final void onError(String response, int errorCode)
        {
            // only codes -3 and -1 are remembered
            if (errorCode != -3 && errorCode != -1)
            {
                return;
            }
            // Kept on the activity for later use. Other failure codes leave the previously stored
            // response unchanged.
            radio.lastBadHtml = response;
        }

        final Radio7366 radio;
        final AudioItem item;


        Radio7366$15(Radio7366 radio, AudioItem item)      {
            this.radio = radio;
            this.item = item;
        }
    }
