// Stand-in for the ad network's settings: only the placement the feeds name.
package com.mivorio.dev130378.app146358;

public final class AdConfig
{
    public enum AdPlacement
    {
        CONTENT
    }
}
