package com.mivorio.dev130378.app146358;

import android.widget.Toast;

/**
 * Used when track info is unavailable: closes dialog 3 and tells the user with a toast.
 */
final class Radio52289$18
  implements Runnable
{
  final Radio52289 this$0;
  
  Radio52289$18(Radio52289 radio)
  {
    this$0 = radio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
