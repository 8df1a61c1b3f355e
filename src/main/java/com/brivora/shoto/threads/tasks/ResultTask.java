package com.brivora.shoto.threads.tasks;

import android.os.AsyncTask;

/**
 * Base for background tasks that report a Boolean outcome.
 */
public abstract class ResultTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Runs the background work synchronously on the calling thread.
     * @return the result of doInBackground
     */
    public Boolean executeBackground() {
        // Bypasses execute, so onPreExecute and onPostExecute never run.
        return doInBackground(new Void[0]);
    }
}
