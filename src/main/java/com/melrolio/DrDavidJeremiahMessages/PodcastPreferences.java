package com.melrolio.DrDavidJeremiahMessages;

import android.content.Context;

/**
 * The user's player settings.
 */
final class PodcastPreferences {
    /**
     * Static methods only, so no instance can be made.
     */
    private PodcastPreferences() {
    }

    /** The player type to use; STREAM is the only one the app has, so nothing is stored. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
