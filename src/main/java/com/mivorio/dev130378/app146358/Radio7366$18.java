/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

    final class Radio7366$18
            implements Runnable
    {

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
        }

        final Radio7366 radio;

        Radio7366$18(Radio7366 radio)          {
            this.radio = radio;
        }
    }
