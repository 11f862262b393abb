package com.wellevex.djhaninglagudayak;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups. A screen keeps whichever lookup runs in one field of this
 * type, so the progress dialog's cancel and onDestroy can stop it with cancel(true). Each lookup
 * calls back once, on the main thread from onPostExecute, unless it was cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
