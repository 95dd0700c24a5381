/*
 * Drives the player screen and AudioService end to end under Robolectric. Each test builds a Host,
 * which creates and binds the services, then opens the activity and waits for its three rows and
 * the cache registry before touching anything. Every wait goes through Host.runUntil, which
 * delivers the started service intents and idles the main looper, so a state read straight after a
 * click, without awaitState, would still see the old state. The media length is fixed by the info
 * provider, so time labels and track ends are reached by moving the looper clock rather than by
 * waiting.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length in milliseconds that every fake media source reports; 125000 ms is 2 minutes 5
     * seconds, which gives the "2:05" total label, and playToEnd advances the clock by exactly
     * this much.
     */
    private static final int DURATION = 125000;
    /**
     * Name under which the app registers its cache index; cacheFor(CACHE) stays null until then,
     * which startScreen waits out, and items in it are looked up by track url.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Prefix of AudioService's extra keys, joined with each key name in
     * playOfAnotherPlaylistLoadsItFirst.
     */
    private static final String EXTRA = "com.example.player.extra.";
    private Host host;
    private AudioService service;
    private Audio495067 activity;

    @Before
    public void setUp() {
        // Set before Host creates the services so each player the service prepares gets DURATION
        // and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AudioCacheService.registerCache(CACHE, null); // the registry is static: drop an earlier test's map
        host = new Host();
        // Host hands out one cached instance per service class, so this is the same object the
        // activity's binds and started intents reach, and its state reflects what the screen did.
        service = host.service(AudioService.class);
    }

    // A row plays, pause keeps the place in the cache index, next skips, Stop resets the controls.
    @Test
    public void rowClickPlaysPausesSkipsAndStops() {
        startScreen();
        clickRow(0);
        awaitState(AudioService.State.Playing);
        assertEquals("Welcome", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("2:05", text(R.id.time_total));

        // Moves the fake clock 3 s while playing, so the paused position is at least 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        activity.findViewById(R.id.pause).performClick();
        awaitState(AudioService.State.Paused);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertTrue(service.getPosition() >= 3000);
        // Pausing stores the position in the cache item keyed by the track url, so the two values
        // must match exactly.
        assertEquals(service.getPosition(), AudioCacheService.cacheFor(CACHE).getItem("Audio495067/welcome.wav").progress);
        // Group 18 of row 0's context menu clears the stored progress to 0; the service position
        // is then polled through runUntil so any started intent is delivered before the check.
        activity.onContextItemSelected(Host.contextItem(activity, row(0), 18));
        assertEquals(0, AudioCacheService.cacheFor(CACHE).getItem("Audio495067/welcome.wav").progress);
        assertTrue(host.runUntil(() -> service.getPosition() == 0, 5000));

        // From row 0 the next button moves to row 1, titled "Sermon 1".
        activity.findViewById(R.id.next).performClick();
        awaitState(AudioService.State.Playing);
        assertEquals("Sermon 1", service.getCurrentItem().title);
        assertEquals("Sermon 1", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        awaitState(AudioService.State.Stopped);
        // After Stop the title is empty, the clock reads 0:00 and the play button is back.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    // Share from a track's context menu and from the options menu while it plays: its title and url.
    @Test
    public void shareSendsTheTrackLabel() {
        startScreen();
        // Expected text is "Listening to ", the title, a space and the url of row 1.
        String label = "Listening to Sermon 1 https://www.example.org/audio/sermon-1.mp3";
        // Group 4 of row 1's context menu shares without playing; the options menu share below
        // must give the same text for the playing track.
        activity.onContextItemSelected(Host.contextItem(activity, row(1), 4));
        assertEquals(label, sharedText());
        clickRow(1);
        awaitState(AudioService.State.Playing);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(label, sharedText());
    }

    private String sharedText() {
        // Pops the next started activity, so each call consumes one share; if none was started,
        // getAction throws NullPointerException.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // A finished track goes on by repeat mode and is saved to start again from 0.
    @Test
    public void completionAdvancesByRepeatMode() {
        startScreen();
        clickRow(1);
        awaitState(AudioService.State.Playing);
        playToEnd();
        // Under the starting repeat mode, Sermon 1 (row 1) ends and play moves on to Live radio,
        // and the finished track's stored progress is reset to 0.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getCurrentItem().title.equals("Live radio"), 5000));
        assertEquals(0, AudioCacheService.cacheFor(CACHE).getItem("https://www.example.org/audio/sermon-1.mp3").progress);
        playToEnd();
        // The last row finishing with that mode stops playback instead of wrapping.
        awaitState(AudioService.State.Stopped);

        // With repeat all, the last row (2) finishing wraps to row 0, Welcome.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        clickRow(2);
        awaitState(AudioService.State.Playing);
        playToEnd();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getCurrentItem().title.equals("Welcome"), 5000));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        playToEnd();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getCurrentItem().title.equals("Welcome"), 5000));
        // Under repeat single Welcome plays again; a position under 1000 shows it restarted from 0
        // rather than carrying on.
        assertTrue(service.getPosition() < 1000);
    }

    // The autoplay path: a PLAY for a playlist the service lacks has the manager load it, then plays.
    @Test
    public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander("other", "Other").addTracks(
                new String[] { "Audio495067/welcome.wav", "https://www.example.org/audio/sermon-1.mp3" },
                new String[] { "Welcome", "Sermon 1" }, new String[] { "", "" },
                new String[] { "FILE", "URL" }).build();
        // Stores a two-track playlist with id "other" as other.json, for the manager's LOAD that
        // the PendingIntent below wraps.
        new Playlist.PlaylistLoader(saved).save(host.app, "other.json");
        Intent load = Audio495067_PlaylistManager.buildLoadIntent(host.app, "other.json");
        // The PLAY names a playlist id the service does not hold, so it must fire the load intent
        // first; track index 1 then picks Sermon 1, and TITLE replaces the shown title.
        host.app.startService(new Intent("com.example.player.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "PLAYLIST_ID", "other").putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "TITLE", "Downloaded sermon")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        awaitState(AudioService.State.Playing);
        assertEquals("other", service.getPlaylist().id);
        assertEquals("Sermon 1", service.getCurrentItem().title);
        assertEquals("Downloaded sermon", service.getTitle());
    }

    // A source that cannot be opened stops and shows the error as the title.
    @Test
    public void missingAssetShowsTheError() {
        startScreen();
        // Rewriting the adapter item's url before the click points the service at an asset path
        // that does not exist.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).url = "Audio495067/missing.wav";
        clickRow(0);
        // The error text comes after the service tries to open the file, so it is polled rather
        // than read right away.
        assertTrue(host.runUntil(() -> text(R.id.track_title).equals(
                "Could not open the file Audio495067/missing.wav"), 5000));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    private void startScreen() {
        activity = Robolectric.buildActivity(Audio495067.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Three laid-out rows and a registered cache are what every test reads next; 10 s of wall
        // clock is allowed for the playlist to load or expand.
        assertTrue(host.runUntil(() -> list.getChildCount() == 3 && AudioCacheService.cacheFor(CACHE) != null, 10000));
    }

    private View row(int index) {
        // Index counts laid-out children, not adapter positions; with all three rows on screen the
        // two agree.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void clickRow(int index) {
        row(index).performClick();
    }

    private void playToEnd() {
        // Advances the fake clock one full track length, enough for a track started at 0 to
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    private void awaitState(AudioService.State state) {
        // The message names the awaited state, so a timeout shows which state never came.
        assertTrue("state " + state, host.runUntil(() -> service.getState() == state, 5000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
