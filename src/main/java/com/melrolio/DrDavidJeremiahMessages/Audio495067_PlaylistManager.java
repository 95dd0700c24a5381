/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist with tracks from string-array resources, and saves a
 * playlist to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so the static isBusy-style queries can read progress from any context. Results go
 * out as local broadcasts whose action and extra names share fixed prefixes. Loaded or expanded
 * playlists are also handed to AudioService and kept in the static currentPlaylist. CANCEL is
 * handled in onStartCommand, before queuing, so it can reach a task that is still running.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495067_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared across the process. It is set after a successful load or expand, and
     * EXPAND and SAVE read it, so both need an earlier load or a setCurrentPlaylist call.
     */
    static private Playlist currentPlaylist;
    /**
     * The trailing dot lets suffixes such as "action.LOAD" be appended directly. With the dot
     * removed, the same string names the preferences file that holds the status.
     */
    final static private String actionPrefix =
            "com.example.player.Audio495067.PlaylistManager.";
    final static private String extraPrefix =
            "com.example.player.PlaylistManager.extra.";
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Only the shown code sets it, and only to true.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the expander of the running task so that onStartCommand and onDestroy can cancel it
     * from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Assigned in onCreate, so each broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio495067_PlaylistManager() {
        super("Audio495067_PlaylistManager");
    }

    /**
     * Builds an intent that starts this service to perform action LOAD. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio495067_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, which applies only when
        // maxAge > 0.
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Handle action LOAD in the provided background thread with the provided parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null unless the load finished without cancellation or FAILED and passed the age
        // check. Along the way the status becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING, or
        // stays LOADING.
        Playlist playlist = null;
        // Stored in the field, not a local, so that a CANCEL or onDestroy can mark it CANCELLED
        // while load is running.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) return playlist;
        try {
            // Captured before load, so the time the load itself takes is not counted toward the
            // age.
            long now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (!fileLoader.isCancelled() &&
                   (fileLoader.state != Playlist.PlaylistLoader.FileState.FAILED)) {
                long age = now - fileLoader.timestamp;
                // Example: with maxAge 86,400,000 (one day), now 100,000,000 and timestamp
                // 10,000,000, age is 90,000,000 > maxAge, so the result is STALE and null. A
                // negative age, meaning a timestamp after now, is also treated as stale.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(fileLoader, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the value that saveStatus writes and returns UNKNOWN when nothing is stored. valueOf
     * throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                actionPrefix.substring(0, actionPrefix.length() - 1), MODE_PRIVATE);
        if ((statusPrefs != null) && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handle action SAVE in the provided background thread with the provided
     * parameters.
     * @param filename : file path and name of file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A rejected call still broadcasts an error. A null filename is passed on as is, and
        // broadcastError then omits it.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field while the status is SAVING, which makes onDestroy leave the loader
        // uncancelled.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) return;
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before persisting, so a broadcastError right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extraPrefix + "FILENAME", filename);
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(
                actionPrefix.substring(0,actionPrefix.length()-1), MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // status as soon as setStatus returns.
                statusEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(extraPrefix + "STATUS", status.name());
        if (filename != null)
            localIntent.putExtra(extraPrefix + "FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these queries rereads preferences, so two calls can disagree if a task moves on in
     * between.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)
                || (status == PlaylistStatus.SAVING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is PENDING or RUNNING is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) &&
                ((fileLoader.state == Playlist.PlaylistLoader.FileState.PENDING) ||
                 (fileLoader.state == Playlist.PlaylistLoader.FileState.RUNNING))) {
                fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, unlike the loader above.
        if ((expander != null) &&
           ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
            (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Intents are handled one at a time in arrival order, so a LOAD
        // queued behind an EXPAND sees the state that EXPAND leaves.
        if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
            // The one-day default applies only when the extra is missing; buildLoadIntent always
            // supplies 0.
            final long maxAge = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading returns, so a cancel during the load is reported as
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(extraPrefix + "FILENAME", filename);
                    localIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING.
                localIntent.putExtra(extraPrefix + "STATUS", status.name());
                localIntent.putExtra(extraPrefix + "FILENAME", filename);
                broadcaster.sendBroadcast(localIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            boolean error = false;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each id must name a string-array resource. Otherwise getStringArray throws
            // Resources.NotFoundException, and that includes the default 0.
            final int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
            // A null filename passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpand = !("".equals(filename)) &&
                    intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);
            final Playlist expandedPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
                expandedPlaylist = null;
            } else {
                final Resources resources = this.getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else if ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null) {
                    expandedPlaylist = null;
                } else {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Carry the playlist's details over to the expanded playlist
                    expander.title = playlist.title;
                    expander.subtitle = playlist.subtitle;
                    expander.description = playlist.description;
                    expander.artwork = playlist.artwork;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // Checked after build, so a cancel during addTracks discards the expanded result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist is replaced with it
                // only after this call.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(extraPrefix + "PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
                // The save runs inside the same intent, so the status moves from EXPANDED through
                // SAVING to SAVED or ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Set only when expansion produced null, for example when getResources returned
                // null.
                error = true;
            }
            if (error) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded or set, this is null and savePlaylist reports
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(extraPrefix + "FILENAME");
            savePlaylist(playlist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // do nothing
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets CANCEL act while another
        // intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if ((fileLoader != null))
                    fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if ((expander != null))
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation for a
                // pending or running expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
