package com.melrolio.DrDavidJeremiahMessages;

import android.os.AsyncTask;

/**
 * Looks up the information shown in the track info dialog and hands it to a Callback on the main
 * thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        callback.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the callback gets
        // exactly one of the two.
        callback.onCancelled();
    }

    public interface Callback {
        void onCancelled();

        void onPostExecute(ShoutcastInfo result);

        /**
         * The stream's server gave a page that could not be read.
         * @param streamUrl the stream url that gave it
         */
        void onBadHtml(String streamUrl);
    }
}
