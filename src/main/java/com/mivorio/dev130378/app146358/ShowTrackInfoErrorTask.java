/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
   final Radio19657 radio;

   ShowTrackInfoErrorTask(Radio19657 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
