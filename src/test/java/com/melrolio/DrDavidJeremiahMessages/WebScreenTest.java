/*
 * Robolectric tests for the web screen activity, which is built with an optional page extra. Each
 * test takes the activity's WebView and calls its WebViewClient and WebChromeClient callbacks by
 * hand. It then checks the shadow's last loaded URL and the next started activity, dialog or
 * toast. Because nextActivity takes intents off a queue, a bare call first discards intents left
 * by earlier steps.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web screen: its start page, asset pages, links handed to other apps, errors and Up. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Intent extra naming the page to open, given as a path under the activity's asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.melrolio.DrDavidJeremiahMessages.NAVIGATION_PAGE";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * With a null page no extra is added, so the activity falls back to its start page string.
     */
    private static Facebook67653 start(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook67653.class);
        if (page != null) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        return Robolectric.buildActivity(Facebook67653.class, intent).setup().get();
    }

    private static WebView web(Facebook67653 activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private Intent nextActivity() {
        // Each call removes and returns the oldest started intent, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    // Catches a wrong start page, asset path or traversal check, links not handed out, and refresh not reloading.
    @Test
    public void loadsPagesHandsLinksOutAndRefreshes() {
        Facebook67653 activity = start(null);
        String startPage = activity.getString(R.string.Facebook67653_webview_content);
        assertEquals(activity.getString(R.string.Facebook67653_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        WebView webView = web(activity);
        assertEquals(startPage, shadowOf(webView).getLastLoadedUrl());
        assertEquals("file:///android_asset/Facebook67653/about.html",
                shadowOf(web(start("/about.html"))).getLastLoadedUrl());
        // %2E%2E encodes "..", which would climb out of the asset folder, so the activity loads
        // the start page instead.
        assertEquals(startPage, shadowOf(web(start("/a/%2E%2E/b"))).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Drains intents queued during setup so the next call sees only the dial intent.
        nextActivity();
        // True means the app handled the link itself. The dial intent's data has its dashes
        // removed: "tel:555-1234" becomes "tel:5551234".
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-1234"));
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@example.org"));
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:a@example.org", mail.getDataString());
        String link = "https://www.example.org/page.html";
        // False leaves an https link to the WebView itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, link));
        assertNull(nextActivity());

        // onPageStarted records the link as the current page, so refresh reloads it rather than
        // the start page.
        client.onPageStarted(webView, link, null);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }

    // Catches a missing blank page or retry dialog, broken app links and Up, and a geolocation prompt left unanswered.
    @Test
    public void errorsAppLinksUpAndGeolocation() {
        Facebook67653 activity = start(null);
        WebView webView = web(activity);
        String startPage = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, startPage, null);
        // An error for a URL other than the current page leaves the page loaded and opens no
        // dialog.
        client.onReceivedError(webView, -2, "offline", "https://www.example.org/other.png");
        assertEquals(startPage, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
        // An error for the current page replaces it with about:blank and shows the retry dialog.
        client.onReceivedError(webView, -2, "offline", startPage);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the button click queued on the main looper before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(startPage, shadowOf(webView).getLastLoadedUrl());

        nextActivity();
        // A link with the app's scheme naming an activity class starts that class. An unknown name
        // starts nothing and shows the failed_to_open_url toast, yet still returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Audio495067"));
        assertEquals(new ComponentName(app, Audio495067.class), nextActivity().getComponent());
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Nothing"));
        assertNull(nextActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://Nothing"), ShadowToast.getTextOfLatestToast());

        boolean[] answer = { true };
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The answer starts as true, so the assertion below proves the callback was given allow =
        // false.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.org", (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);

        // Up starts the playlist activity with FLAG_ACTIVITY_CLEAR_TOP and finishes this one.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = nextActivity();
        assertEquals(new ComponentName(app, Audio495067.class), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());

        // Back after the render process is gone does not reach the released WebView.
        assertTrue(client.onRenderProcessGone(webView, null));
        // A true return means Back was consumed by the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
