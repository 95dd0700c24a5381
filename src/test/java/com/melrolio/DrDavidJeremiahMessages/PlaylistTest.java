/*
 * Tests the playlist manager service through its local broadcasts, and the Playlist model on its
 * own. The receiver turns each manager broadcast into its short action name, plus ":STATUS" when a
 * status extra is present, so tests compare the order of broadcasts as plain strings in heard.
 * Activities are kept in started so @After can tear them down, and restart closes the earliest one
 * and clears heard so the next start is judged only on its own broadcasts. The model tests build
 * playlists in memory with playlist(...) and never start a service. Host is created before the
 * receiver is registered, because its constructor resets the LocalBroadcastManager instance and a
 * receiver registered earlier would sit on the dropped one.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the stored playlist in the app's files dir, read on start and written after an
     * expand.
     */
    private static final String FILE = "Audio495067_playlist.json";
    /**
     * MGR prefixes the manager's actions and broadcasts; EXTRA prefixes its extras.
     */
    private static final String MGR = "com.example.player.Audio495067.PlaylistManager.";
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    /**
     * Rows the app's built-in arrays expand to, in this order.
     */
    private static final List<String> TITLES = Arrays.asList("Welcome", "Sermon 1", "Live radio");
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final List<ActivityController<Audio495067>> started = new ArrayList<>();
    private Host host;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips MGR and "broadcast." (10 characters): MGR + "broadcast.PLAYLIST_NOT_LOADED"
            // with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND", and MGR +
            // "broadcast.PLAYLIST_SAVED" with no status as "PLAYLIST_SAVED".
            heard.add(intent.getAction().substring(MGR.length() + 10) + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void listen() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(MGR + "broadcast." + a);
        // An intent matches only if the filter lists each of its categories, so this lets through
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // Tears down in lifecycle order each activity still in started; those already closed by
        // restart were removed from it.
        for (ActivityController<Audio495067> c : started) c.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Audio495067 start(Host host, String awaited) {
        ActivityController<Audio495067> c = Robolectric.buildActivity(Audio495067.class).setup();
        started.add(c);
        RecyclerView list = (RecyclerView) c.get().findViewById(R.id.recycler);
        // Waits up to 10 s of wall clock for both the awaited broadcast string and at least one
        // laid-out row.
        assertTrue(host.runUntil(() -> heard.contains(awaited) && list.getChildCount() > 0, 10000));
        return c.get();
    }

    private void restart() {
        // Removes the earliest activity and runs its teardown before clearing heard, so broadcasts
        // caused by the teardown are dropped.
        started.remove(0).pause().stop().destroy();
        heard.clear();
    }

    private static List<String> titles(Audio495067 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so this lists the rows on screen, all three at the
        // default size.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        return titles;
    }

    /**
     * Builds the model directly, with count FILE items named file0, file1 and so on, titled Track
     * 0, Track 1 and so on.
     */
    private static Playlist playlist(int count, Playlist.PlayMode play, Playlist.RepeatMode repeat) {
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.url = "test";
        b.playMode = play;
        b.repeatMode = repeat;
        b.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = "file" + i;
            item.title = "Track " + i;
            item.type = AudioItem.Type.FILE;
            b.items.add(item.build());
        }
        return b.build();
    }

    // No stored playlist: EXPAND from the arrays and save; the next start loads the file.
    @Test
    public void firstStartExpandsAndSavesNextStartLoads() {
        Audio495067 first = start(host, "PLAYLIST_SAVED");
        // With no file the order must be exactly NOT_FOUND, expand, save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(TITLES, titles(first));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        restart();
        Audio495067 second = start(host, "PLAYLIST_LOADED");
        // The second start has a file, so it must load it and neither expand nor report it
        // missing; heard is printed if it fails.
        assertFalse(heard.toString(), heard.contains("PLAYLIST_EXPANDED") || heard.contains("PLAYLIST_NOT_LOADED:NOT_FOUND"));
        assertEquals(TITLES, titles(second));
    }

    // goto_current_track: a toast with no current track; after a row click the list scrolls to it.
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void gotoCurrentTrackScrollsToClickedRowOrToasts() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The test's screen is 300 dp high, so row 2 can lie below the fully visible area and the
        // scroll can be measured.
        Audio495067 activity = start(host, "PLAYLIST_SAVED");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // With nothing played the item only toasts; the toast count is kept to prove no second
        // toast later.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // Row 2 is scrolled in so its view holder exists to click, then the list goes back to the
        // top so row 2 is not fully visible before the menu item is used.
        list.scrollToPosition(2);
        host.settle(100);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle(300);
        list.scrollToPosition(0);
        host.settle(100);
        assertTrue(layout.findLastCompletelyVisibleItemPosition() < 2);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.settle(100);
        // The menu item must now bring row 2 into full view without showing another toast.
        assertEquals(2, layout.findLastCompletelyVisibleItemPosition());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // next/previous at the ends under each repeat mode, and SHUFFLE covering every track once.
    @Test
    public void nextAndPreviousFollowPlayAndRepeatModes() {
        Playlist p = playlist(3, Playlist.PlayMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        List<Integer> walk = new ArrayList<>();
        while (p.next(Playlist.AdvanceReason.MANUAL)) walk.add(p.getCurrentIndex());
        assertEquals(Arrays.asList(0, 1, 2), walk);
        assertEquals(2, p.getCurrentIndex());
        // Two steps back reach 0, and a third fails at the start.
        assertTrue(p.previous() && p.previous());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps both ways: previous from 0 goes to 2, and a completion at 2 goes back
        // to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one keeps index 0 on completion, but a manual next still moves to 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        Playlist s = playlist(6, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.OFF);
        walk.clear();
        while (s.next(Playlist.AdvanceReason.MANUAL)) walk.add(s.getCurrentIndex());
        assertEquals(s.shuffled, walk);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(walk));
        assertEquals(6, walk.size());
    }

    // The file keeps items, modes and current index; the manager rejects a corrupt or stale file.
    @Test
    public void storedPlaylistRoundTripsAndBadFilesAreNotLoaded() throws Exception {
        Playlist p = playlist(3, Playlist.PlayMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        p.shuffle();
        // Shuffled order, both modes and index 2 are all saved, then compared after a load into a
        // new Playlist.
        p.setCurrentIndex(2);
        new Playlist.PlaylistLoader(p).save(app, FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist q = new Playlist(loader, app);
        assertEquals(p.items, q.items);
        assertEquals(p.shuffled, q.shuffled);
        assertEquals(Playlist.PlayMode.SHUFFLE, q.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(2, q.getCurrentIndex());

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        // A timestamp two days old (2 × 86400000 ms) is past the one-day max age passed to load,
        // giving STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());
        assertEquals("PLAYLIST_NOT_LOADED:STALE", load(host, 86400000L));
        // Truncated JSON cannot be parsed, giving ERROR_LOADING.
        write(file, "{\"timestamp\": 1, \"items\": [");
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", load(host, 86400000L));

        // An EXPAND after a CANCEL is reported once, as cancelled.
        heard.clear();
        // The manager is given a current playlist, then CANCEL is sent before EXPAND.
        Audio495067_PlaylistManager.setCurrentPlaylist(p);
        app.startService(new Intent(MGR + "action.CANCEL", null, app, Audio495067_PlaylistManager.class));
        app.startService(new Intent(MGR + "action.EXPAND", null, app, Audio495067_PlaylistManager.class));
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 10000));
        // Runs a further 300 ms so any second broadcast would be caught by the next check.
        host.settle(300);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), heard);
        // The cancellation is also kept as a status that readStatus returns afterwards.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio495067_PlaylistManager.readStatus(host.app));
    }

    /**
     * Clears heard, sends LOAD with the file name and max age, and returns the first broadcast
     * heard.
     */
    private String load(Host host, long maxAge) {
        heard.clear();
        Intent intent = new Intent(MGR + "action.LOAD", null, app, Audio495067_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 10000));
        return heard.get(0);
    }

    private static void write(File file, String text) throws Exception {
        // Overwrites the file with the given text as UTF-8.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    // The indicators: repeat cycles and its choice survives a new start; shuffle fills the order.
    @Test
    public void indicatorsCycleRepeatAndToggleShuffle() {
        Audio495067 activity = start(host, "PLAYLIST_SAVED");
        Playlist.RepeatMode[] expected = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS };
        // From the starting mode two clicks give one track, then all tracks; the click at the end
        // of this test shows the third goes back to off.
        for (Playlist.RepeatMode mode : expected) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, Audio495067_PlaylistManager.getCurrentPlaylist().repeatMode);
        }
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        // The same playlist object is read after the second shuffle click, so both clicks act on
        // it in place.
        Playlist shown = Audio495067_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.PlayMode.SHUFFLE, shown.playMode);
        // Turning shuffle on fills shuffled with an order of all three indices.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(shown.shuffled));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayMode.SEQUENTIAL, shown.playMode);

        restart();
        // The save comes from the teardown in restart and arrives after heard was cleared.
        assertTrue(host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 10000));
        assertTrue(new File(app.getFilesDir(), FILE).delete());
        // With the file deleted, the next start has to expand from the arrays.
        activity = start(host, "PLAYLIST_EXPANDED");
        // Repeat all survives even though the file is gone, so the choice is kept somewhere other
        // than the playlist file.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio495067_PlaylistManager.getCurrentPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, Audio495067_PlaylistManager.getCurrentPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }
}
