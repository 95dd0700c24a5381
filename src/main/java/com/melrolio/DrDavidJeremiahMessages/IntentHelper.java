package com.melrolio.DrDavidJeremiahMessages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

/**
 * Builds and starts the intents the web screen hands links to.
 */
final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * An intent to write a message to the number of an sms: or smsto: uri, with the text of its
     * "body" query as the message; "sms:123?body=Hi" writes "Hi" to 123.
     */
    static Intent createMessageIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        // For "sms:123?body=Hi" the part is "123?body=Hi", query is 3 and the number is "123".
        int query = part.indexOf('?');
        // The number is kept as encoded, so the new uri gets it unchanged.
        String number = (query >= 0) ? part.substring(0, query) : part;

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + number));
        if (query >= 0) {
            // An sms: uri is opaque, so its query is read through a hierarchical uri.
            String body = new Uri.Builder().encodedQuery(part.substring(query + 1)).build().getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * Opens the screen of this app that an app link names by its class's simple name, as host or
     * first path segment: "andromo://Audio495067". False when the app has no such screen.
     */
    static boolean openAppLink(Context context, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.isEmpty()) {
            List<String> segments = uri.getPathSegments();
            if (segments.isEmpty()) {
                return false;
            }
            name = segments.get(0);
        }

        // For "Audio495067" the class is this package's name followed by ".Audio495067".
        ComponentName component = new ComponentName(context, IntentHelper.class.getPackage().getName() + "." + name);
        try {
            // This throws when no activity of that class is declared, so unknown names never reach
            // startActivity.
            context.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
        context.startActivity(new Intent().setComponent(component));
        return true;
    }
}
