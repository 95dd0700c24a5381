package com.melrolio.DrDavidJeremiahMessages;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the web screen what kind of link a uri is and how to show it.
 */
final class UriHelper {
    private UriHelper() {
    }

    /** A link to a screen of this app. */
    static boolean isAppLink(Uri uri) {
        // The scheme is compared as written, with case, so the same scheme in capitals is not an
        // app link.
        return "andromo".equals(uri.getScheme());
    }

    /** A page of the app's own assets (file:///android_asset/...), which stays in the WebView. */
    static boolean isInternal(Uri uri) {
        String path = uri.getPath();
        // getPath is null for an opaque uri, which is then not internal.
        return "file".equals(uri.getScheme()) && (path != null) && path.startsWith("/android_asset/");
    }

    /** The uri as shown to the user: http and https without "scheme://", others whole. */
    static String getDisplayText(Uri uri) {
        String text = uri.toString();
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // The prefix is built from the scheme as written, so its case matches text; "http:x"
            // without slashes is returned whole.
            String prefix = scheme + "://";
            if (text.startsWith(prefix)) {
                return text.substring(prefix.length());
            }
        }
        return text;
    }

    /** The text in quotes. */
    static String formatDisplayText(String text) {
        return "\"" + text + "\"";
    }

    /** A tel: uri holding only the dial characters of the number: "tel:(555) 12-34" gives "tel:5551234". */
    static Uri toDialUri(Uri uri) {
        // The number comes from the scheme-specific part; only digits and dial characters are
        // kept.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
