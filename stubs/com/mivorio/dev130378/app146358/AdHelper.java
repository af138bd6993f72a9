// Stand-in for the ad network's banner loading: no ad service is rebuilt here; the calls succeed and show no ad.
package com.mivorio.dev130378.app146358;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement, boolean suppressAdmob)
    {
    }

    /** Drops the ad state kept between screens. */
    public static void reset()
    {
    }
}
