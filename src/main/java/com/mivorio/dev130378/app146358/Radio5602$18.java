/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; a duration of 1
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio5602$18
  implements Runnable
{
  final Radio5602 radio;

  Radio5602$18(Radio5602 paramRadio5602)
  {
    this.radio = paramRadio5602;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
