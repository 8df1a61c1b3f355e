package com.brivora.shoto.threads.tasks;

import android.os.AsyncTask;

import com.brivora.shoto.models.Face;

import java.util.List;

public abstract class SelectedPhotosTask extends AsyncTask<Void, Void, List<Face>> {

    /**
     * Runs the background work synchronously on the calling thread, discarding its result.
     */
    public void executeBackground() {
        // Bypasses execute, so neither onPreExecute nor onPostExecute runs.
        doInBackground(new Void[0]);
    }
}
