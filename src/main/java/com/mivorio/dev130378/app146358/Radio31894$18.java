/*
 * Removes Radio31894's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio31894$18 implements Runnable {
  final Radio31894 outer;

  Radio31894$18(Radio31894 radio31894) {
    outer = radio31894;
  }
  @Override
    public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
