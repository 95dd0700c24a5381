/*
 * Robolectric tests for the track-info dialog on the playlist screen. Each stream test starts the
 * activity, then points the third row's URL at a local HTTP server that answers /7.html with a
 * comma-separated body. It opens the dialog from that row's context menu and reads the dialog's
 * text views. The server counts its requests, so a test can check whether the page is fetched
 * again. The asset test uses the first row and starts no server.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Track info: the dialog for a stream (from its server's /7.html) and for a file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Incremented by the server handler on each /7.html request; the unreadable-page test reads it
     * at the end.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Audio495067 activity;
    private RecyclerView list;

    @After
    public void stopServer() {
        // The server stays null in tests that never call serve, such as the asset test; stop(0)
        // shuts down without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    private void start() {
        activity = Robolectric.buildActivity(Audio495067.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits up to 10000 ms until the adapter holds three items and three row views are laid
        // out, because trackInfo needs findViewByPosition to return a real view.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && list.getChildCount() == 3, 10000));
    }

    private void serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the row's
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The first test's expected lines use the fields at positions one and five (12, 9),
            // three (40), four (100) and six (128), and the title comes last.
            byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // serve must run after start, because item() needs the adapter. Only /7.html has a
        // handler, so the first test's assertions depend on the app requesting that path on this
        // host and port.
        item(2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private AudioItem item(int row) {
        // Assumes the adapter is a PlaylistAdapter and that the row's item is an AudioItem;
        // otherwise the cast throws.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Long-presses the row, selects the context item of the group and waits for the info dialog. */
    private View trackInfo(int row) {
        // Builds a context menu item with id 6 for the row's view and hands it straight to
        // onContextItemSelected, so no real long-press is needed.
        activity.onContextItemSelected(Host.contextItem(activity, list.getLayoutManager().findViewByPosition(row), 6));
        // Both the activity's showingTrackInfo flag and a showing AlertDialog must hold. The decor
        // view is returned so findViewById reaches the dialog's custom layout.
        assertTrue(host.runUntil(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void streamTrackInfoShowsTheServersSongAndListeners() throws Exception {
        start();
        serve("12,1,40,100,9,128,Morning Sermon");
        View dialog = trackInfo(2);
        assertTrue(text(dialog, R.id.title_text).contains("Live radio"));
        assertTrue(text(dialog, R.id.title_text).contains("Morning Sermon"));
        String shoutcast = text(dialog, R.id.shoutcast_text);
        // Expected lines come from the app's own format strings, so the test follows any wording
        // change. Passing the full text as the message prints it on failure.
        for (String line : new String[] { activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 12, 9),
                activity.getString(R.string.metadata_peak_listeners, 40),
                activity.getString(R.string.metadata_max_listeners, 100),
                activity.getString(R.string.metadata_bitrate, 128) }) {
            assertTrue(shoutcast, shoutcast.contains(line));
        }
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void unreadablePageShowsTheItemsOwnTitleAndIsNotAskedForAgain() throws Exception {
        start();
        // Non-numeric fields make the page unreadable, so the dialog shows only the item's own
        // title and hides the server section.
        serve("not,a,number");
        View dialog = trackInfo(2);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        trackInfo(2);
        // A count of one shows the failed result was kept for this item instead of being fetched
        // again.
        assertEquals(1, requests.get());
    }

    @Test
    public void assetTrackInfoShowsItsTitleAndDescription() {
        start();
        // Row 0 needs no server, so stopServer finds it null.
        View dialog = trackInfo(0);
        assertEquals("Welcome", text(dialog, R.id.title_text));
        assertEquals("A short welcome tone", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
