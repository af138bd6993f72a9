package com.mivorio.dev130378.app146358;

import android.os.AsyncTask;

/**
 * Base of the track info dialog's fetches (stream status, file tags): a station keeps the running
 * one in its trackInfoTask field and cancels it with cancel(true), after which no listener is called.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
