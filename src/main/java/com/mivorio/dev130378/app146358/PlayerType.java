/*
 * Lists the ways the player can get audio; streaming is the only one.
 */
package com.mivorio.dev130378.app146358;

/**
 * How the player gets its audio.
 */
public enum PlayerType
{
    STREAM
}
