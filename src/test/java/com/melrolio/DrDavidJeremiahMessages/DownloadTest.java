/*
 * Serves three paths from a local HttpServer and drives downloads through the audio screen's
 * context menu or directly on AudioCacheService. Each test then waits with host.runUntil until the
 * cache reaches the expected state. pointRowAt rewrites the second row's url to a server path, and
 * contextItem long-presses that row and picks a menu group, so the menu tests start with
 * startScreen. The stalling path holds its handler on the release latch, which tests and tearDown
 * count down so the server can stop.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads of remote tracks into the audio cache, from the context menu and through the service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled in setUp from a Random seeded with 7, so every run serves the same 40000 bytes and
     * downloads can be compared byte for byte.
     */
    private final byte[] audio = new byte[40000];
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool lets a stalled handler wait without holding up other requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sermon.mp3", ex -> send(ex, "audio/mpeg", audio, false));
        server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
        server.createContext("/stall.mp3", ex -> send(ex, "audio/mpeg", audio, true));
        server.setExecutor(pool);
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // Counting down first wakes a stalled handler so it can return before the server stops and
        // the pool is shut down.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    private void send(HttpExchange ex, String type, byte[] body, boolean stall) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared in both cases, so a stalled response looks to the client
        // like a download still in progress.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // A stalled response sends 8192 of the 40000 bytes, flushes them so the client sees a
            // partial file, and sends the other 31808 only after release or 20 seconds.
            int first = stall ? 8192 : body.length;
            out.write(body, 0, first);
            out.flush();
            if (stall) {
                release.await(20, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audio495067 startScreen() {
        Audio495067 activity = Robolectric.buildActivity(Audio495067.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waiting for the cache service to hold audio_cache.dat, as well as for three rows,
        // ensures the screen's index is current before a test uses the service.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && "audio_cache.dat".equals(host.service(AudioCacheService.class).currentFile), 10000));
        host.settle(300);
        return activity;
    }

    /** Points the URL row (index 1) at the path on the local server and returns its url. */
    private String pointRowAt(Audio495067 activity, String path) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The item is changed in place, so later menu actions on row 1 use the new url.
        AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1);
        item.url = url(path);
        return item.url;
    }

    /** Long-presses the URL row and returns the item of the group from the context menu built. */
    private MenuItem contextItem(Audio495067 activity, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return Host.contextItem(activity, list.findViewHolderForAdapterPosition(1).itemView, group);
    }

    private static boolean savedAsDownloaded(File index, String url, String path) {
        try {
            // A fresh map read from the file checks what was written to disk, not the service's
            // memory; any read error counts as not saved, so the poll simply tries again.
            AudioCacheMap saved = new AudioCacheMap(10, null);
            saved.readFrom(index);
            return saved.isDownloaded(url) && saved.getPath(url).equals(path);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void downloadFromTheMenuIsCachedSavedAndDeleted() throws Exception {
        Audio495067 activity = startScreen();
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = pointRowAt(activity, "/sermon.mp3");
        activity.onContextItemSelected(contextItem(activity, 12));

        File index = activity.getFileStreamPath("audio_cache.dat");
        // Both the in-memory state and the saved index must show the download before the file is
        // checked.
        assertTrue(host.runUntil(() -> service.isDownloaded(url)
                && savedAsDownloaded(index, url, service.getPath(url)), 10000));
        File file = new File(service.getPath(url));
        assertEquals(service.getFolder(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).state);

        // Group 19 here removes the download: the file goes and the item drops back to READY.
        activity.onContextItemSelected(contextItem(activity, 19));
        assertTrue(host.runUntil(() -> !service.isDownloaded(url), 5000));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(url).state);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        // Every data source reports a 60000 ms duration with no preparation delay, so the player
        // can prepare and play the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio495067 activity = startScreen();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        String url = pointRowAt(activity, "/sermon.mp3");
        activity.onContextItemSelected(contextItem(activity, 11));
        assertTrue(host.runUntil(() -> cache.isDownloaded(url) && player.isPlaying(), 10000));
        assertEquals(url, player.getCurrentItem().url);
        // Not streaming shows the player used the cached copy rather than the url.
        assertFalse(player.isStreaming());
    }

    @Test
    public void htmlIsRefusedAndCancelStopsARunningDownload() {
        Audio495067 activity = startScreen();
        AudioCacheService service = host.service(AudioCacheService.class);
        String page = pointRowAt(activity, "/page");
        activity.onContextItemSelected(contextItem(activity, 12));
        // The page answers with an html content type; the download ends in ERROR and leaves no
        // file behind.
        assertTrue(host.runUntil(() -> service.getItem(page).state == CacheItem.Status.ERROR, 10000));
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getPath(page)).exists());

        String stall = pointRowAt(activity, "/stall.mp3");
        activity.onContextItemSelected(contextItem(activity, 12));
        File partial = new File(service.getPath(stall));
        // A non-empty partial file in DOWNLOADING state shows the first 8192 bytes arrived and the
        // handler is now stalled.
        assertTrue(host.runUntil(() -> service.getItem(stall).state == CacheItem.Status.DOWNLOADING
                && partial.length() > 0, 10000));
        activity.onContextItemSelected(contextItem(activity, 13));
        assertTrue(host.runUntil(() -> service.getItem(stall).state == CacheItem.Status.CANCELLED, 5000));
        assertFalse(partial.exists());
        // Releasing the handler lets the rest of the body arrive; the item must stay CANCELLED and
        // the file must not come back.
        release.countDown();
        host.settle(1000);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(stall).state);
        assertFalse(partial.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatDownloadEndsTheNotificationAndCapacityEvictsTheOldest() {
        AudioCacheService service = host.service(AudioCacheService.class);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String url = url("/sermon.mp3");
        assertTrue(service.download(url));
        assertTrue(host.runUntil(() -> service.isDownloaded(url), 10000));
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        // A second download of a url already downloaded still returns true, and by the asserts
        // below ends the foreground state and leaves no download notification.
        assertTrue(service.download(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));

        // Adding defaultCacheSize() new keys after url pushes url out and deletes its file, while
        // the first of them, ?n=0, stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus(url + "?n=" + i, CacheItem.Status.READY);
        }
        assertFalse(service.hasItem(url));
        assertFalse(file.exists());
        assertTrue(service.hasItem(url + "?n=0"));
    }

    // A load of an index being saved waits for the save; a late delete clears its own index.
    @Test
    public void loadWaitsForTheSaveAndDeleteKeepsToItsIndex() {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.startSave("side.dat");
        service.startLoader("side.dat");
        // Only one start was queued for the two calls, so the load waits behind the save until
        // that intent is delivered by hand.
        Intent save = shadowOf(host.app).getNextStartedService();
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.app.startService(save);
        // The load counts as done once cacheFor returns a map other than the service's own.
        assertTrue(host.runUntil(() -> AudioCacheService.cacheFor("side.dat") != service.cache, 5000));

        String url = url("/sermon.mp3");
        assertTrue(service.download(url));
        assertTrue(host.runUntil(() -> service.isDownloaded(url), 10000));
        // The map is kept so the delete can be checked against it after the service switches to
        // another index.
        AudioCacheMap held = service.cache;
        assertTrue(service.delete(url));
        service.setCurrentFile("other.dat", false);
        assertTrue(host.runUntil(() -> !held.isDownloaded(url), 5000));
    }
}
