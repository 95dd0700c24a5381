package com.melrolio.DrDavidJeremiahMessages;

import android.net.Uri;

/**
 * Readies a uri for another app.
 */
final class UriConverter {
    private UriConverter() {
    }

    /**
     * The uri cut to at most limit characters; a %XX escape that the cut would split is left out
     * whole.
     */
    static Uri convert(Uri uri, int limit) {
        String text = uri.toString();
        if (text.length() <= limit) {
            return uri;
        }
        int end = limit;
        int escape = text.lastIndexOf('%', end - 1);
        // Only the last '%' before the cut is checked. Example: "ab%20cd" with limit 4 finds '%'
        // at 2, which is above 1, so the result is "ab".
        if (escape >= 0 && escape > end - 3) {
            end = escape;
        }
        return Uri.parse(text.substring(0, end));
    }

    /** The uri with its scheme in lower case, as other apps match it. */
    static Uri toExternal(Uri uri) {
        return uri.normalizeScheme();
    }
}
