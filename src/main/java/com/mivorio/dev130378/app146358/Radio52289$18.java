/*
 * Removes dialog 3 from the Radio52289 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio52289$18
  implements Runnable
{
  final Radio52289 radio;
  
  Radio52289$18(Radio52289 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
