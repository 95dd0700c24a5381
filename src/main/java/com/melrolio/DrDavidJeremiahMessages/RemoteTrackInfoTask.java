package com.melrolio.DrDavidJeremiahMessages;

/**
 * Track info for a remote file: the dialog shows the item's own title and description, so this
 * delivers ShoutcastInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // The url param is ignored; the result is the shared empty instance, which callers compare
        // by identity.
        return ShoutcastInfo.empty();
    }
}
