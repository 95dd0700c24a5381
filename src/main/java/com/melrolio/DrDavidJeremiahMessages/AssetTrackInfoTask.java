package com.melrolio.DrDavidJeremiahMessages;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info for an asset file: the dialog shows the item's own title and description, so this
 * delivers ShoutcastInfo.empty() and closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        try {
            // Only the first descriptor is used; the task owns it and closes it, though nothing is
            // read from it.
            params[0].close();
        } catch (IOException e) {
            // A failed close is only logged; the result is the same.
            e.printStackTrace();
        }
        return ShoutcastInfo.empty();
    }
}
