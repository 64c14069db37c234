package com.belnovik.ncstrapmusic;

import android.os.AsyncTask;

/**
 * The base of the background loads that a screen holds while its progress dialog shows, and
 * cancels when the dialog is cancelled or the screen goes away.
 */
public abstract class ImageLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
