package com.cyvolor.ajah43;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups (stream status, file tags, asset tags), so one field can
 * hold whichever is running and cancel it.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
