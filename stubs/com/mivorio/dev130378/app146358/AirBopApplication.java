// Stand-in for the AirBop push service's Application base class: the push service is not rebuilt here,
// so this only lets the application start; it registers with no push server.
package com.mivorio.dev130378.app146358;

import android.app.Application;

public class AirBopApplication extends Application
{
}
