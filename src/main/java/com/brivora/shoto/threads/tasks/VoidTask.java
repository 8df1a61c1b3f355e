package com.brivora.shoto.threads.tasks;

import android.os.AsyncTask;

/**
 * Simple wrapper for Async Tasks that return void only
 */
public abstract class VoidTask extends AsyncTask<Void,Void,Void> {

    /**
     * Calls doInBackground on the calling thread; onPreExecute and onPostExecute never run.
     */
    public void executeBackground() {
        doInBackground();
    }

}
