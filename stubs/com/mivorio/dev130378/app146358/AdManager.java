// Stand-in for the ad network's start-up: no ad service is rebuilt here; init() succeeds and does nothing.
package com.mivorio.dev130378.app146358;

public final class AdManager
{
    public static void init()
    {
    }
}
