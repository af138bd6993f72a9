/*
 * Reads the player type from the default shared preferences and falls back to STREAM when the key
 * is unset; valueOf throws for a stored name that is not a PlayerType constant.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player preferences.
 */
public final class PodcastPreferences
{
    public static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
