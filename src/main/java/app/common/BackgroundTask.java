package app.common;

import android.os.AsyncTask;

/**
 * The screens' background work: doInBackground runs off the main thread, the rest on it.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
