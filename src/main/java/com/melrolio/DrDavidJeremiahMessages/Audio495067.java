/*
 * Shows one audio playlist in a RecyclerView with transport, shuffle and repeat controls. Playback
 * goes through a bound AudioService and downloads through a bound AudioCacheService. The playlist
 * is either built at once from four parallel string arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by the Audio495067_PlaylistManager service, which returns it through a static
 * getter and a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters. On connect, the activity and
 * service playlists are reconciled toward one shared instance, and shuffle and repeat modes
 * persist in SharedPreferences.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's click and context-menu listener interfaces, so taps and long presses on
 * playlist rows come back to onItemClick and onCreateItemContextMenu here, next to the View click
 * handler used by the transport buttons.
 */
public class Audio495067 extends AndromoActivity
                      implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker materialChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest reconciliation pass, started from cacheConnection once AudioCacheService is
     * bound and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * True when the playlist comes from the PlaylistManager service rather than straight from
     * resources. It decides between background loading and building in onCreate, gates saving in
     * onStop and reloading in onRestart, and survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true and a bound AudioService is reached through refreshList or onServiceConnected,
     * playback starts at track 0 and the flag is cleared; onCreate resets it to false before
     * deciding how to load.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records a spinner request made before the options menu exists. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found, and the flag is saved in the bundle so a rotation
     * during a load keeps the request.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from the expandable
     * check and saved across recreation.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and reapplied in onCreate. It is compared with the no_track string to tell the
     * placeholder from a real title.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * -1 means the theme id has not been looked up yet; onCreate fills it once, and it feeds
     * AppInfo.getAppName for the share fallback text.
     */
    int themeId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRefreshTask pendingCacheTask;
    /**
     * Sound type (1, 2 or 3) and playlist index of a "set as sound" request that waits on a
     * permission dialog or the settings screen; -1 in both means nothing is pending. The dialogs,
     * the permission result and the settings result reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; cleared by its OK and
     * cancel handlers, saved in the bundle, and checked by onPrepareDialog before it fills the
     * view.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Text of the track info dialog. showTrackInfo fills this and the album, artist, year,
     * ShoutcastInfo and description fields below, and onSaveInstanceState and onCreate carry all
     * of them across recreation.
     */
    String trackInfoTitle;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the shown text
     * instead of stacking several toasts.
     */
    private Toast toast = null;
    /**
     * serviceStarting marks a bindService call whose connection has not arrived yet, and
     * serviceBound an established one; together they stop onStart and playTrackAt from binding
     * twice, and onStop clears both after unbinding.
     */
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Switches for the context-menu entries and the share action; onCreateItemContextMenu and
     * onContextItemSelected both check them, so a disabled entry is neither shown nor acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the paused-time blink; blinkTask flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Tint for play, pause, prev, next and the time labels, replaced by applyToolbarColors;
     * accentColor tints the shuffle and repeat indicators in their "off" state.
     */
    private int foregroundColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Created with the activity, so Runnables posted from fetch callbacks or the asset error path
     * run on the activity's thread and can open dialogs and touch views.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView, captured in onSaveInstanceState while
     * the dialog shows and reapplied by onPrepareDialog; showTrackInfo resets it to 0 for new
     * text.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is fetched behind progress dialog 3. onPrepareDialog reads it to start
     * the fetch, it is parcelled into the bundle, and a restored non-null value makes onCreate
     * request the playlist with max age 0.
     */
    AudioItem pendingItem;
    /**
     * Fetch running for pendingItem; the callbacks test it for null, so clearing it on cancel or
     * destroy makes late results get dropped.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL whose last metadata request came back as bad HTML; differsFromLastHtml checks it,
     * so the same stream opens its dialog with empty data instead of fetching again.
     */
    volatile String lastBadHtmlUrl;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
     * by refreshList or onServiceConnected, whichever first sees both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio495067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the classes this activity treats as parents, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored before getId is read.
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            // Play button
            if (audioService != null)
            {
                // The service is handed this activity's playlist and its position reset before the
                // PLAY intent, so it starts from this list's current index (0 with no playlist)
                // instead of whatever it last played; player type 0 goes with the request.
                audioService.setPlaylist(playlist);
                audioService.position = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.example.player.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause button
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            // Stop button
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Prev button
            if (isPlayingCurrentPlaylist())
            {
                // When the service already plays this playlist it moves the track itself;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Next button
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle indicator
            Playlist.PlayMode shuffleMode = getShuffleMode();

            // Anything other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two modes and shows a toast naming the new state.
            if (shuffleMode == Playlist.PlayMode.SEQUENTIAL)
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat indicator
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; for
            // example, a list repeating one track moves to repeating all tracks.
            switch (repeatMode)
            {
                case OFF             : setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                       break;
                case ONE_TRACK       : setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                       break;
                case ALL_TRACKS      : setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                       break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        int groupId = item.getGroupId();

        // An item without an id carries no track position, so it is left to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        // The group id picks the action and the item id is the track's index in the playlist.
        // Groups 1 to 4, 11 to 13, 18 and 19 are the ones onCreateItemContextMenu adds; 6 shows
        // track info, and 14 to 17 repeat the list click and the transport buttons.
        switch (groupId)
        {
            case 6 :

                // Track Info
                if (playlist != null)
                {
                    // The item id is used as the playlist index; a null item leaves nothing to
                    // show, and nothing happens.
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for that id reads it to choose and start the metadata fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11 :

                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    // Only downloadable, non-stream items are downloaded; this repeats the check
                    // that decided whether the entry was shown at all.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        int completedRequestCode = RequestCodes.next();
                        Playlist copyOfPlaylist = playlist;
                        String downloadTitle = audioItem.title;

                        // This PLAY intent is not sent now. It is wrapped in a PendingIntent that
                        // goes to the cache service with the download and carries the track index,
                        // playlist id, manager action prefix, title and a PendingIntent that
                        // reloads the saved playlist file.
                        Intent playIntent = new Intent(
                                "com.example.player.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.player.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

                        if (copyOfPlaylist != null)
                            playIntent.putExtra("com.example.player.extra.PLAYLIST_ID", copyOfPlaylist.id);

                        playIntent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX", Audio495067_PlaylistManager.getActionPrefix());

                        if (downloadTitle != null && !downloadTitle.isEmpty())
                            playIntent.putExtra("com.example.player.extra.TITLE", downloadTitle);

                        Intent loadIntent = Audio495067_PlaylistManager.buildLoadIntent(this,
                                "Audio495067_playlist.json");
                        playIntent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent completedPI = PendingIntent.getService(this, completedRequestCode, playIntent, 0);

                        // A null PendingIntent leaves nothing to fire after the download, so the
                        // user gets an error toast instead.
                        if (completedPI != null)
                        {
                            // A bound cache service is called directly; otherwise the URL, the
                            // autoplay flag and the completion intent go to AudioCacheService as
                            // extras of a DOWNLOAD start intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true, completedPI);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.example.sermonplayer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.sermonplayer.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.example.sermonplayer.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.example.sermonplayer.extra.AUTOPLAY_INTENT", completedPI);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12 :

                // Download Without Playing
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
                    {
                        // Same routing as download-and-play, but with no completion intent and
                        // autoplay set to false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                    "com.example.sermonplayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.sermonplayer.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.example.sermonplayer.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13 :

                // Cancel Download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;

                        if (cacheService.cache != null && url != null && url.length() > 0)
                        {
                            CacheItem.Status state = cacheService.cache.getItem(url).state;

                            // Only a QUEUED or DOWNLOADING entry has a download to cancel; the
                            // cancel intent goes to FileDownloader with the URL, the current time
                            // and the service's current cache file name.
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent(
                                        "com.example.sermonplayer.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.sermonplayer.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.example.sermonplayer.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.sermonplayer.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Groups 14 and 15 do the same thing: make the row current and play it.
            case 14 :

                // Play track
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15 :

                // Play track
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16 :

                // Pause the current track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.position = 0;
                    audioService.setStreaming(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17 :

                // Stop the current track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.position = 0;
                    audioService.setStreaming(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18 :

                boolean changed = false;

                // Reset the playback position
                if ((audioService != null) && (playlist != null))
                {
                    // For the track loaded in the service, playback is rewound to 0 and its saved
                    // progress cleared; for any other row only the saved progress is cleared,
                    // which needs the cache service bound.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
                    {
                        audioService.position = 0;
                        audioService.setStreaming(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItem(id).url, 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItem(id).url, 0);
                        changed = true;
                    }

                    // The list is redrawn only when a position was actually reset, so the rows
                    // pick up the cleared progress.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19 :

                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        // Deleting goes straight to the bound cache service or, when unbound,
                        // through a DELETE start intent carrying the URL.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.url);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                    "com.example.sermonplayer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.sermonplayer.extra.FROM_URI", audioItem.url);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default :

                // Groups not handled above are matched again here; for groups 1 to 3 the group id
                // doubles as the sound type, which later also serves as the permission request
                // code.
                switch (groupId)
                {
                    case 1 :

                        // Ringtone
                        if (ringtoneMenuEnabled)
                        {
                            // On API level M and later the write-settings grant is checked first;
                            // setAsSoundWithPermission then handles storage permission. Without
                            // the grant, the user is sent to the system settings screen before
                            // either happens.
                            if (canWriteSettings())
                            {
                                setAsSoundWithPermission(1, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;

                    case 2 :

                        // Notification Sound
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setAsSoundWithPermission(2, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;

                    case 3 :

                        // Alarm Sound
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setAsSoundWithPermission(3, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;

                    case 4 :

                        // Share
                        if (shareMenuEnabled)
                        {
                            Intent shareIntent = null;

                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(id);

                                if (audioItem != null)
                                {
                                    // The row's label becomes the shared text; if it comes out
                                    // empty, a "listening to" line with the app's name is used
                                    // instead.
                                    String labelText = buildTrackLabel(audioItem);

                                    if (labelText.length() == 0)
                                        labelText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, themeId));

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, labelText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null)
                                startActivity(shareIntent);
                        }
                        break;

                    default :

                        return super.onContextItemSelected(item);
                }
                break;
        }

        // Every handled group returns true so the base class does not also act on it.
        return true;
    }

    /**
     * Wires the views, restores saved state, then either starts a background playlist load or
     * builds the playlist from resources; binding to the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio495067_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The stub is replaced by the music_controls layout; NO_ID as the inflated id keeps
            // whatever id that layout's root declares, and a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The button fields may already be set, so they are looked up only when null; buttons
        // missing from the layout are skipped instead of failing.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The list is used without a null check here and in many handlers. setHasFixedSize tells
        // RecyclerView that adapter changes do not alter its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppInfo.getThemeId(this);

        boolean showingInfo = false;

        if (savedInstanceState != null)
        {
            // showingInfo becomes true when the info dialog was open or a fetch was pending at
            // save time; either case later sets the playlist load's max age to 0.
            showingTrackInfo = showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");

            // getParcelable gives null when the key is absent, which is what onSaveInstanceState
            // leaves when nothing was being fetched.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is put back on screen before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // autoPlayTrack stays -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        /* Expand the playlist in a background service. A PlaylistManagerReceiver will be used to broadcast
           the playlist back to this activity when it's been successfully loaded/expanded. */
        pendingRefresh = false;

        // When the manager service is idle, an expandable playlist is requested from it and a
        // plain one is built right here; when it is busy, nothing new starts, only flags and the
        // spinner are set, and the result is left to PlaylistManagerReceiver.
        if (!Audio495067_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A saved copy up to one day old (86,400,000 ms) is accepted; while track info was
                // involved the max age drops to 0.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || showingInfo)
                    maxAgeMillis = 0L;

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                // Gives "Audio495067/playlist_0" with the platform separator, the same URL
                // expandPlaylist builds.
                String playlistUrl = "Audio495067" + File.separator + "playlist";
                playlistUrl += "_0";
                builder.url = playlistUrl;
                builder.state = Playlist.Builder.State.LOADING;
                Resources res = getResources();

                String[] playlist_track_files = res.getStringArray(R.array.Audio495067_track_files);
                String[] playlist_track_titles = res.getStringArray(R.array.Audio495067_track_titles);
                String[] playlist_track_descriptions = res.getStringArray(R.array.Audio495067_track_descriptions);
                String[] playlist_track_types = res.getStringArray(R.array.Audio495067_track_types);

                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;

                // A cancelled load leaves the creation time and final state unset.
                loadTracks:
                {
                    // The four arrays are parallel and must all exist with one length; otherwise
                    // items stays null while the playlist is still marked LOADED. For example, 3
                    // files with 2 descriptions gives a playlist with no items.
                    if (playlist_track_files != null && playlist_track_titles != null
                            && playlist_track_descriptions != null && playlist_track_types != null
                            && playlist_track_files.length == playlist_track_titles.length
                            && playlist_track_files.length == playlist_track_descriptions.length
                            && playlist_track_files.length == playlist_track_types.length)
                    {
                        builder.items = new ArrayList<>(playlist_track_files.length);

                        for (int i = 0, count = playlist_track_files.length; i < count; ++i)
                        {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break loadTracks;
                            }

                            String url = playlist_track_files[i];
                            // Throws IllegalArgumentException when a track type string is not an
                            // AudioItem.Type constant name.
                            AudioItem.Type type = AudioItem.Type.valueOf(playlist_track_types[i]);
                            AudioItem.Builder audioBuilder = new AudioItem.Builder();
                            audioBuilder.url = url;
                            audioBuilder.title = playlist_track_titles[i];
                            audioBuilder.description = playlist_track_descriptions[i];
                            audioBuilder.type = type;
                            builder.items.add(audioBuilder.build());
                        }
                    }

                    builder.createdAt = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }

                // Modes come from getShuffleMode and getRepeatMode, so the saved preference values
                // are applied to the new playlist.
                builder.sourceType = Playlist.Source.AUTOMATIC;
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClass = getClass().getName();

                playlist = builder.build();
                // Binds or updates the adapter and may start an auto-play if the service is
                // already bound.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept, and the spinner resumes if the manager is still expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio495067_PlaylistManager.isExpanding(this))
                startProgressSpinner();
        }

        // Volume keys in this activity adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rectangleAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, rectangleAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the foreground from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: each id is created once here, then refilled by onPrepareDialog on every
     * showDialog until removeDialog drops it. Id 2 shows track info; id 3 is the progress dialog
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2 : // Track Info

                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clearing the flag on OK or cancel keeps the saved state from
                                // marking the dialog as open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3 :

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and clears its state;
                        // removeDialog drops the managed dialog so it is rebuilt on the next
                        // request.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list options menu, shows share as an always-visible action when it is enabled
     * and removes refresh when the playlist cannot be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareActionEnabled)
        {
            menu.removeItem(R.id.share);
        }
        else
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // refreshMenuItem is the handle start and stopProgressSpinner use; it is nulled with the
        // item, so they fall back to the pending flag.
        if (!needRefreshAction)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now that the item is available.
            if (progressPending)
                startProgressSpinner();
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the fetch and clearing the references means late callbacks see a null
        // metadataTask and do nothing.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled starts true; cases that set it false, and unknown ids, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Scrolls to the current row, or explains that there is none when the index is -1 or
            // no playlist exists.
            case R.id.goto_current_track :

                // Go To Current Track
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh :

                // The scroll position is saved before refreshing so refreshList can restore it
                // when the expanded playlist arrives.
                saveListPosition();

                // Refresh
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Prefers the service's now-playing title (ignoring the no_track placeholder), plus
            // the item URL when it has extra info; with no loaded track it uses the current
            // playlist row's label, and an empty result falls back to the app name.
            case R.id.share :

                String sendText = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getTitle();

                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        sendText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasExtraInfo())
                        {
                            if (sendText.length() > 0)
                                sendText += " ";

                            sendText += currentItem.url;
                        }
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        sendText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (sendText.length() == 0)
                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on :

                // Shuffle items set the mode but report unhandled, so the base class sees them as
                // well.
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.shuffle_mode_off :

                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.repeat_mode_all :

                // Repeat items need a playlist; without one they go to the base class.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single :

                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off :

                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.stop :

                // Stop
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default :

                handled = false;
                break;
        }

        // The base class runs only when handled is false.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row so restoreListPosition can scroll back to it later.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2 : // Track Info

                // Fills the dialog only when it is meant to be shown and its view exists; an empty
                // title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field (artist, album, year, ShoutcastInfo block, description)
                    // shows its heading, divider and text only when the text is non-empty, and
                    // hides all three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is posted to the ScrollView so it runs after the
                            // dialog lays out its new text.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3 :

                // Dialog 3 starts the fetch for pendingItem. Streams use the ShoutcastInfo task,
                // items marked as local files read an asset descriptor, and everything else is
                // fetched from its URL.
                final AudioItem audioItem = pendingItem;

                // With no item to look up, an error alert is posted and no fetch starts.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(Audio495067.this);
                                alert.setMessage(R.string.error_unable_to_identify_item_to_get_track_info);
                                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                        }
                                    });

                                alert.show();
                            }
                        });
                    }
                    return;
                }

                if (audioItem.type.isStream())
                {
                    // A stream whose URL last produced bad HTML skips the network and shows its
                    // info with ShoutcastInfo.empty().
                    if (differsFromLastHtml(audioItem.url))
                    {
                        pendingItem = audioItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onCancelled()
                            {
                                pendingItem = null;
                                metadataTask = null;
                                removeDialog(3);
                            }

                            @Override
                            public void onPostExecute(ShoutcastInfo result)
                            {
                                // The null check drops results that arrive after the dialog was
                                // cancelled or the activity destroyed.
                                if (metadataTask != null)
                                    showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onBadHtml(String streamUrl)
                            {
                                if (metadataTask != null)
                                {
                                    // Remembering the URL lets the next request for the same
                                    // stream go straight to empty info.
                                    if (differsFromLastHtml(audioItem.url))
                                    {
                                        lastBadHtmlUrl = streamUrl;
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                }
                            }
                        };

                        // metadataTask is set before execute so the callbacks can test it as soon
                        // as they run.
                        ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(audioItem.url);
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                    {
                        @Override
                        public void onCancelled()
                        {
                            pendingItem = null;
                            metadataTask = null;
                            removeDialog(3);
                        }

                        @Override
                        public void onPostExecute(ShoutcastInfo result)
                        {
                            if (metadataTask != null)
                                showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onBadHtml(String streamUrl)
                        {
                            // Won't occur here.
                        }
                    };

                    if (audioItem.isLocalFile())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;

                        try
                        {
                            String assetPath = audioItem.url;

                            // A non-empty playlist folder prefixes the asset path, so folder
                            // "audio" and url "track1.mp3" open "audio/track1.mp3".
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and an
                            // alert naming the file is posted.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(Audio495067.this);
                                        String message = getString(R.string.error_could_not_open_file, audioItem.url);
                                        alert.setMessage(message);
                                        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                            }
                                        });

                                        alert.show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-local, non-stream items are fetched from their URL.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        metadataTask = task;
                        task.execute(audioItem.url);
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry matching the current modes, so the menu shows the active shuffle
     * and repeat choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.PlayMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other mode checks "on".
                int modeId = (shuffleMode == Playlist.PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = shuffleSubMenu.findItem(modeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                // modeId starts at repeat_mode_off, so a mode outside the three cases also checks
                // "off".
                switch (repeatMode)
                {
                    case ONE_TRACK       : modeId = R.id.repeat_mode_single;
                                           break;
                    case OFF             : modeId = R.id.repeat_mode_off;
                                           break;
                    case ALL_TRACKS      : modeId = R.id.repeat_mode_all;
                                           break;
                }

                MenuItem modeItem = repeatSubMenu.findItem(modeId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission results arrive here with the sound type as request code; a grant
     * continues to setAsSound with the remembered index, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1 :
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types
                    // of RingtoneManager, which getSoundTypeName also expects.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 :
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 :
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default :
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending choice is cleared after any result, granted or not, including codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the activity, an expandable playlist is fetched again according to the
        // manager's saved status: EXPANDED expands again, SAVED reloads with a one-day max age,
        // and other statuses start nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus state = Audio495067_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change before the base
        // class builds the retained object.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending fetch item is stored; a missing key reads back as null in onCreate.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        // The key strings here must match those onCreate reads, including "LastBad7Html".
        savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // All track info strings are saved even when the dialog is closed, so a reopened dialog
        // after recreation keeps the last text.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read each time the activity becomes visible, so a changed preference applies on the next
        // start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds and creates AudioService; serviceStarting blocks a second bind
        // until onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent playIntent = new Intent(
                    "com.example.player.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheConnection sets cacheServiceBound when the connection arrives, and onStop unbinds
        // only if it did.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so there is one registration per start and stop. LocalBroadcastManager
        // delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.player.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.player.Audio495067.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the disabled placeholder state;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving on the way out, unless the
        // manager is still busy.
        if (playlistExpandable && !Audio495067_PlaylistManager.isBusy(this))
            savePlaylist();

        // The reconciliation is cancelled, and onPostExecute checks isCancelled, so a stopped
        // activity is not redrawn.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink starts again when the service reconnects after a restart.
        resetBlink();

        // Dropped so the next updateSeekBar and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending.
        stopProgressSpinner();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called from fetch callbacks; clears the fetch state at once, then builds the dialog text on
     * the handler's thread, removes progress dialog 3 and opens dialog 2.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo trackInfo)
    {
        pendingItem = null;
        metadataTask = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                String newLine = System.getProperty("line.separator");

                String localTrackInfoTitle;
                String localTrackInfoAlbum = "";
                String localTrackInfoArtist = "";
                String localTrackInfoYear = "";
                String localTrackInfoShoutcast = "";
                String localTrackInfoDescription = item.description;

                // Real info (anything but the object ShoutcastInfo.empty() returns, compared by
                // reference) adds the stream title and a status block; otherwise only the item
                // title is used.
                if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty()))
                {
                    localTrackInfoTitle = item.title;
                    String streamTitle = trackInfo.getSongTitle();

                    // The stream title goes under the item title after a blank line, e.g. "Morning
                    // Show", an empty line, then "Song A".
                    if (streamTitle.length() > 0)
                        localTrackInfoTitle += newLine + newLine + streamTitle;

                    // Builds lines for online or offline (a non-zero streamStatus means online),
                    // current and unique listeners, peak listeners, max listeners and bitrate,
                    // joined with the platform line separator.
                    localTrackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    localTrackInfoShoutcast += newLine +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                    localTrackInfoShoutcast += newLine +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                    localTrackInfoShoutcast += newLine +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                    localTrackInfoShoutcast += newLine +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else
                {
                    localTrackInfoTitle = item.title;
                }

                trackInfoTitle = localTrackInfoTitle;
                trackInfoAlbum = localTrackInfoAlbum;
                trackInfoArtist = localTrackInfoArtist;
                trackInfoYear = localTrackInfoYear;
                trackInfoShoutcast = localTrackInfoShoutcast;
                trackInfoDescription = localTrackInfoDescription;
                // New text starts scrolled to the top.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                differsFromLastHtml(item.url);
            }
        });
    }

    /**
     * True for a non-null URL that differs from lastBadHtmlUrl; a null URL gives false, and while
     * lastBadHtmlUrl is null any non-null URL differs.
     */
    private boolean differsFromLastHtml(String url)
    {
        return url != null && !url.equals(lastBadHtmlUrl);
    }

    /**
     * Applies the play mode to the activity's playlist and the service's, keeps their shuffle
     * orders aligned, updates the icon, saves the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.PlayMode playMode, String text)
    {
        if (playlist != null)
        {
            playlist.playMode = playMode;

            if (playMode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null)
        {
            svcPlaylist.playMode = playMode;

            if (playMode == Playlist.PlayMode.SHUFFLE)
            {
                boolean copiedShuffleList = false;

                // The service copies the activity's shuffled order when its items are missing or
                // empty or have the same count; e.g. 10 local shuffled entries and 10 service
                // items are copied, while 10 against 12 makes the service shuffle on its own.
                if ((playlist != null) && (playlist.shuffled != null) &&
                        ((svcPlaylist.items == null) || (svcPlaylist.items.size() == 0) ||
                                (playlist.shuffled.size() == svcPlaylist.items.size())))
                {
                    svcPlaylist.shuffled = new ArrayList<>(playlist.shuffled);
                    copiedShuffleList = true;
                }

                if (!copiedShuffleList) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playMode);

        // commit writes synchronously, so the mode is stored before getShuffleMode next reads it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", playMode.name());
                prefsEditor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    private void updateShuffleIcon(Playlist.PlayMode playMode)
    {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            // SHUFFLE only tints the current drawable with the foreground; the other modes reset
            // the shuffle drawable and tint it with the accent.
            switch (playMode)
            {
                case SHUFFLE :

                    imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL :

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the new mode first, then the playlist and the icon; the mode is saved under
     * REPEAT_MODE in the same file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            // ALL_TRACKS and ONE_TRACK end with the foreground tint, ONE_TRACK switching to the
            // repeat-one drawable; OFF and anything else use the plain drawable with the accent.
            switch (repeatMode)
            {
                case ALL_TRACKS :

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK :

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF :

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes both indicators from the effective modes, which prefer the saved preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and while the service's playlist is this one; otherwise
        // play shows, so a different playlist playing leaves this screen offering play.
        boolean thisPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (thisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (thisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void applyToolbarColors(int color)
    {
        // -1 takes the primary color of the toolbar theme when one is set; with no theme attribute
        // the previous foregroundColor stays.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else
        {
            foregroundColor = color;
        }

        // The accent defaults to the foreground and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        accentColor = foregroundColor;

        int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), foregroundColor);
        }

        // Transport icons and time labels get the foreground; the shuffle and repeat indicators
        // get the accent.
        ImageView iconView = findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        iconView = findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(foregroundColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(foregroundColor);

        iconView = findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        iconView = findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(foregroundColor);
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // Created on first use with empty text, then reused.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called with the colors chosen for the toolbar; a mainColor of -1 means none was chosen.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor)
    {
        // The toolbar color also becomes the background of the music controls.
        if (mainColor != -1)
        {
            toolbarColor = mainColor;

            // Use the toolbar color as the music controls background.
            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's accent is passed in as the controls' foreground, and the accent field is
        // then recomputed inside applyToolbarColors.
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Second step of setting a sound. It records the choice, then checks storage write permission.
     * With it, the sound is set at once; without it, a rationale dialog or the system prompt asks,
     * using the sound type as request code so onRequestPermissionsResult can continue.
     */
    private void setAsSoundWithPermission(int soundType, int itemIndex)
    {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;

        // The write-settings grant was already checked by the caller; this checks external storage
        // writing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK button requests the permission with the remembered code;
            // Cancel or dismissing clears the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE :

                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio495067.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :

                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Permission is already there, so the sound is set at once using the same mapping
            // of sound types 1, 2, 3 to RingtoneManager types.
            switch (soundType)
            {
                case 1 :
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * ringtoneType is RingtoneManager's ringtone, notification or alarm type, which getSoundTypeName
     * accepts; any other value makes it throw when an error is shown. The work is done by
     * SetRingtoneService, whose outcome reaches SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a stream, and
        // telephony for ringtones; each failure shows its own toast and stops.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                // An out-of-range index becomes null and ends in the "could not get selected item"
                // toast.
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                else
                    audioItem = null;

                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone radio; notification and alarm sounds do not.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, its playlist folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Names the sound type for the toast messages in setAsSound.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony; one reporting
        // PHONE_TYPE_NONE does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage does not.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis;
     * PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.example.player.Audio495067.PlaylistManager.action.LOAD",
                null, this, Audio495067_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio495067_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.example.player.Audio495067.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio495067_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying the same URL, source, modes and
        // owner class as the one onCreate builds.
        String playlistUrl = "Audio495067" + File.separator + "playlist";
        Playlist.Builder builder = new Playlist.Builder(this);
        playlistUrl += "_0";
        builder.url = playlistUrl;
        builder.sourceType = Playlist.Source.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio495067_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids of the four parallel arrays tell the manager where the tracks are, and it
        // is asked to save the file once expanded.
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495067_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495067_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495067_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495067_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio495067_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startProgressSpinner();
    }

    /**
     * The playlist travels through the manager's static setter, which must be called before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.example.player.Audio495067.PlaylistManager.action.SAVE",
                null, this, Audio495067_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio495067_playlist.json");

        Audio495067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in later; then restores scroll
     * and, with a bound service, handles a pending auto-play or refresh.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSamePlaylist(svcPlaylist));

                // Plays only when the service is prepared, or paused on some other playlist; for
                // example, a service paused on this same playlist and not prepared does not start.
                if (audioService.isPrepared() || (audioService.isPaused() && (!samePlaylist)))
                    playTrackAt(autoPlayTrack);

                // The request is consumed whether or not it played.
                autoPlayTrack = -1;
                pendingRefresh = false;
            }
            else if (pendingRefresh)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSamePlaylist(svcPlaylist));

                if (audioService.isPrepared() || (audioService.isPaused() && (!samePlaylist)))
                    playTrackAt(0);

                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying the service's current track over when the
     * two differ in content but describe the same playlist.
     */
    private void setCurrentPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.sync();

                Playlist current = playlist;
                boolean unchanged = true;

                // unchanged stays true when this activity already holds the service's own
                // instance, or when every listed field matches by ObjectUtils.equal.
                if (current != svcPlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.equal(svcPlaylist.url, current.url)
                                || !ObjectUtils.equal(svcPlaylist.id, current.id)
                                || !ObjectUtils.equal(svcPlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equal(svcPlaylist.folder, current.folder)
                                || !ObjectUtils.equal(svcPlaylist.playMode, current.playMode)
                                || !ObjectUtils.equal(svcPlaylist.ownerClass, current.ownerClass)
                                || !ObjectUtils.equal(svcPlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(svcPlaylist.createdAt, current.createdAt)
                                || !ObjectUtils.equal(svcPlaylist.items, current.items)
                                || !ObjectUtils.equal(svcPlaylist.shuffled, current.shuffled))
                        {
                            unchanged = false;
                        }
                    }
                    else
                    {
                        unchanged = false;
                    }
                }

                if (!unchanged)
                {
                    // A different playlist is not forced on the service here: the method returns
                    // before setPlaylist.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = svcPlaylist.getCurrentIndex();

                    // Find the service's current item in the new playlist, first by item, then by URL.
                    findIndex:
                    {
                        // Example: if the service's current index is -1 or no longer names its
                        // current item, a current item at position 5 of newPlaylist is found by
                        // equals; if equals fails everywhere, a case-insensitive URL match at 5 is
                        // used, and with neither, index becomes -1.
                        if ((index == -1) || !AudioItem.isSameItem(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null)
                            {
                                findItem:
                                {
                                    if ((newPlaylist.items != null) && (currentItem != null))
                                    {
                                        int size = newPlaylist.items.size();

                                        for (index = 0; index < size; index++)
                                        {
                                            if (currentItem.equals(newPlaylist.items.get(index)))
                                                break findItem;
                                        }
                                    }

                                    // Reached only when the equals loop found no match.
                                    index = -1;
                                }

                                if (index == -1)
                                {
                                    String url = currentItem.url;

                                    if ((newPlaylist.items != null) && (url != null))
                                    {
                                        int size = newPlaylist.items.size();

                                        for (index = 0; index < size; index++)
                                        {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(index).url))
                                                break findIndex;
                                        }

                                        index = -1;
                                    }
                                    else
                                    {
                                        index = -1;
                                    }
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }
                    }

                    // -1 or any index outside newPlaylist leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist records the service's current player state before it is handed
                // over.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist yet, which then takes newPlaylist
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.position = 0;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Invoked when an item in the playlist is clicked.

        if (position < 0)
            return;

        // Negative positions are ignored above.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid row; the header is the track title, or a generic title when
     * the item is null.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is hidden on devices without telephony, the same check setAsSound
        // makes.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

        // Download entries appear only for downloadable non-stream items; play-from-start appears
        // for every valid row.
        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }

        menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
    }

    private void playTrackAt(int position)
    {
        // The current index moves even if no service is bound.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, not the playlist; a null item stops before the service
        // is touched.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ?
                (AudioItem) playlistAdapter.getItem(position) : null;

        if (audioItem == null)
            return;

        if (audioService != null)
        {
            // The service takes this playlist with position 0 and streaming off, then the PLAY
            // intent names the track index.
            audioService.setPlaylist(playlist);
            audioService.position = 0;
            audioService.setStreaming(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so setTrackTitle looks the title view up again.
            titleView = null;

            // When not yet bound, the same PLAY intent is used to bind, and the seek bar waits for
            // onServiceConnected.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Collapses the refresh item's action view and drops any pending request.
     */
    private void stopProgressSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Expands the refresh item's action view to show progress; with no menu yet it only records
     * the request for onCreateOptionsMenu.
     */
    private void startProgressSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * First step of setting a sound on API level M and later: explains, then opens the system
     * screen where the user lets this app write settings; onActivityResult with code 50 resumes
     * with the remembered choice.
     */
    private void requestWriteSettingsPermission(final int soundType, int itemIndex)
    {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE :

                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // "package:" plus the package name points the settings screen at
                                // this app.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default :

                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Below API level M there is no such grant, so writing is taken as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continues to the storage step only while a choice is still pending; without the
                // grant, the choice is dropped.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                    setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share confirmListener, which tells them apart by whichButton; dismissing
        // without a button goes to cancelListener.
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener)
        .create();
        confirmDialog.show();
    }

    /**
     * Uses getPreferences, the per-activity file, not the file getPrefs opens; a missing entry
     * scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int lastListIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(lastListIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        // NO_POSITION (nothing fully visible, e.g. an empty list) is stored as 0.
        int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (lastListIndex == RecyclerView.NO_POSITION)
            lastListIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", lastListIndex);

                if (playlist != null)
                {
                    // Also stores the playlist's player state and current track index.
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        // loadSavedRepeatMode gives null only when getPrefs returns null, since a missing key
        // already yields OFF; only then are the playlist and service fallbacks reached.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.PlayMode getShuffleMode()
    {
        Playlist.PlayMode playMode = loadSavedShuffleMode();

        if (playMode == null)
        {
            if (playlist != null)
                playMode = playlist.playMode;
            else if (audioService != null)
                playMode = audioService.getPlayMode();
            else
                playMode = Playlist.PlayMode.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * The view is looked up once and cached; a missing view leaves the text unset.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Uses the same cached lookup; progress and time go back to zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Compares by isSamePlaylist, not play state: true while the service holds this playlist, even
     * when paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Named file shared by the shuffle and repeat keys, separate from the per-activity preferences
     * used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    private Playlist.PlayMode loadSavedShuffleMode()
    {
        Playlist.PlayMode playMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            playMode = Playlist.PlayMode.valueOf(value);
        }

        return playMode;
    }

    // Updates the seek bar and current time every second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the position from the service, showing "0:00" for -1, and posts itself again one
        // second later while playing, so pausing ends the loop.
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getPosition();

            if (position != -1)
            {
                seekBar.setProgress(position);

                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);

                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Timer that flips the current-time label between visible and invisible; startBlink schedules
     * it and resetBlink stops it and makes the label visible.
     */
    private RepeatingTimer blinkTask = new RepeatingTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView == null)
                return;

            if (blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    private void startBlink()
    {
        if (blinkTask != null)
        {
            RepeatingTimer timer = blinkTask;

            // running keeps the first tick from being scheduled twice; that tick runs after one
            // interval.
            if (!timer.running)
            {
                timer.handler.postDelayed(timer.task, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private void updateSeekBar()
    {
        // Looked up again on each call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The controls are live only while the service holds this playlist; otherwise they
            // show placeholders.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Max is the track duration, so progress and seek values use the same units as
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when none has been shown yet
                    // or it is the no_track placeholder.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTitle());

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    String totalTimeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);

                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; user drags seek only while this playlist is
                // playing, and the time label follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Resets every control to the idle state and redraws the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored first, so the text is saved even when the view cannot be found.
        statusText = text;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Does nothing until the time label has been looked up; otherwise stops the timer and makes
     * the label visible.
     */
    private void resetBlink()
    {
        if (blinkTask != null)
            if (currentTimeView != null)
            {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Builds "listening to" text as "Title (Artist, Album, Year)" with missing parts left out,
     * e.g. "Talk (Album, 2001)" with no artist, plus the URL when the item has extra info. With no
     * title, the URL alone is used; a null item formats an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String trackInfo = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " " + "(";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.hasExtraInfo())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.url;
                }

                trackInfo = title;
            }
            else
            {
                String url = audioItem.url;

                if ((url != null) && (url.length() > 0))
                    trackInfo = audioItem.url;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to AudioService; on connect it takes the service from the binder, refreshes the
     * controls, reconciles playlists and handles any pending auto-play or refresh.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService.
            serviceBound = true;

            updateSeekBar();

            // A paused service on this playlist makes the time label blink.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    startBlink();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist that is the same as ours wins, and the
                // activity adopts its instance so both share one object; a service with no or an
                // empty playlist is given ours instead; a different non-empty playlist is left
                // alone.
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.position = 0;
                        audioService.setStreaming(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.position = 0;
                    audioService.setStreaming(false);
                }

                // Auto-play takes precedence over a pending refresh, and each is consumed once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Runs even without a playlist, so the icons show the saved modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps the old instance until onDestroy or the
            // next connect.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the cache at "audio_cache.dat", merges
     * this playlist's own cache file if one is found, then starts a CacheRefreshTask.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0)
            {
                if (cacheService.cache != null)
                {
                    // If the cache has another file open, that file is saved before switching;
                    // with no current file the switch is made directly with the true flag.
                    if (!cacheFilename.equals(cacheService.currentFile))
                    {
                        if ((cacheService.currentFile == null) || (cacheService.currentFile.length() <= 0))
                        {
                            cacheService.setCurrentFile(cacheFilename, true);
                        }
                        else
                        {
                            cacheService.startSave(cacheService.currentFile);

                            cacheService.setCurrentFile(cacheService.currentFile, false);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    // A cache not created yet is just given the file name.
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }

            String playlistCacheFilename = "Audio495067_cache.dat";

            if (playlistCacheFilename.length() > 0)
            {
                // The playlist's own cache file, when found and not current, goes to
                // AudioCacheLoader with merge-and-delete set.
                if (!AudioCacheService.isNotFound(cacheService, playlistCacheFilename))
                {
                    if (!playlistCacheFilename.equals(cacheService.currentFile))
                    {
                        Intent mergeIntent = new Intent(cacheService,
                                AudioCacheLoader.class);
                        mergeIntent.putExtra("com.example.sermonplayer.extra.FILENAME", playlistCacheFilename);
                        mergeIntent.putExtra("com.example.sermonplayer.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(mergeIntent);
                    }
                }
            }

            // A new task is made on each connect; owner must be set before execute because
            // doInBackground reads it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.owner = Audio495067.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Background pass over the playlist that brings cache entries in line with files on storage
     * and with what the service is playing; it returns whether anything changed, and onPostExecute
     * redraws the list in that case.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio495067 owner;

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Set when any entry's state is changed, so the list gets redrawn.
            boolean changed = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                String mountState = Environment.getExternalStorageState();
                // Read-only storage counts here, since only file existence is checked.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(mountState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountState));
                // Gates sending queued downloads again.
                boolean downloadsAllowed = ConnectivityChecker.isAvailable();

                if (owner.audioService != null)
                {
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and playingCurrent is false, so no row takes a playing state from the
                    // service.
                    boolean playingCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();

                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String url = audioItem.url;

                            // sameItem compares keys derived from both URLs, case-insensitively; a
                            // null URL on either side makes it false.
                            boolean sameItem = ((currentItem != null) && (audioItem.url != null) &&
                                    (currentItem.url != null));

                            if (sameItem)
                            {
                                String itemKeyString = AudioItem.getKey(audioItem.url);
                                String currentKeyString = AudioItem.getKey(currentItem.url);
                                sameItem = itemKeyString.equalsIgnoreCase(currentKeyString);
                            }

                            if (owner.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                // A pinned entry is only checked for its file; if the file is
                                // missing, it is marked not downloaded.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = false;
                                    if (externalStorageAvailable && (owner.audioCacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                        fileExists = new File(owner.audioCacheService.getPath(url)).exists();

                                    if (!fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned DOWNLOADED entry is confirmed when its file
                                    // exists and reset to NONE otherwise; both count as a change.
                                    if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                    {
                                        if (externalStorageAvailable && (owner.audioCacheService != null) &&
                                                (cacheItem.path != null) && (cacheItem.path.length() > 0) &&
                                                (new File(owner.audioCacheService.getPath(url)).exists()))
                                        {
                                            owner.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.Status state = cacheItem.state;

                                // Queued entries are resubmitted only while ConnectivityChecker allows
                                // downloads, and never for streams.
                                if (downloadsAllowed && (state == CacheItem.Status.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream())
                                        owner.audioCacheService.download(audioItem.url);
                                }
                                else if (((state == CacheItem.Status.PLAYING) ||
                                        (state == CacheItem.Status.STREAMING)) &&
                                        (!playingCurrent || !sameItem))
                                {
                                    // A row left PLAYING or STREAMING that is no longer the
                                    // service's track is set to STOPPED.
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state, whether or not it had a cache entry.
                            if (playingCurrent && sameItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    else
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound AudioService only the file checks run; a pinned entry whose
                    // file exists is skipped.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String url = audioItem.url;

                            if (owner.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = false;
                                    if (externalStorageAvailable && (owner.audioCacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                        fileExists = new File(owner.audioCacheService.getPath(url)).exists();

                                    if (!fileExists)
                                        owner.audioCacheService.setDownloaded(url, false);
                                    else
                                        continue;

                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (externalStorageAvailable && (owner.audioCacheService != null) &&
                                            (cacheItem.path != null) && (cacheItem.path.length() > 0))
                                        fileExists = new File(owner.audioCacheService.getPath(url)).exists();

                                    if (fileExists)
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned as a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean madeChanges = (Boolean) result;

            // Redraws only when the pass finished, made changes and the list still exists.
            if ((!isCancelled()) && madeChanges && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles PlaylistManager broadcasts: a loaded or expanded playlist replaces the activity's, a
     * failed load starts an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intent has arrived at Playlist Manager receiver.

            String action = intent.getAction();

            if ("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service takes the new one when it
                // has none or already holds the one being replaced.
                boolean serviceTakesPlaylist = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceTakesPlaylist = true;
                }

                // Modes are captured first and written onto the new playlist, so a reload keeps
                // the user's shuffle and repeat choice.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.PlayMode prevPlayMode = getShuffleMode();

                Playlist managerPlaylist = Audio495067_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playMode = prevPlayMode;
                    setCurrentPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is saved again at once; the expanded branch leaves this
                    // out, since the expand request already asked the manager to save.
                    savePlaylist();

                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.position = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy was usable, so the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceTakesPlaylist = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceTakesPlaylist = true;
                }

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.PlayMode prevPlayMode = getShuffleMode();

                Playlist managerPlaylist = Audio495067_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.playMode = prevPlayMode;
                    setCurrentPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (serviceTakesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.position = 0;
                    }
                }

                // Stops the spinner even when the manager returned no playlist.
                stopProgressSpinner();
            }
            else if ("com.example.player.Audio495067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.example.player.Audio495067.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes anything here; other statuses are ignored.
                String statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException when the status is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING :

                            stopProgressSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intent has arrived at Audio Cache Receiver.

        }
    }

    /**
     * Handles AudioService broadcasts; every one is ignored unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intent has arrived at Audio Service Receiver.

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.example.player.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.example.player.extra.STATE");
                intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);

                // The state extra must be an AudioService.State name, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state)
                {
                    // Paused shows play and starts the blink; Playing refreshes the seek bar,
                    // which also restarts the progress loop, and stops the blink.
                    case Paused :
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Playing :
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // progress display.
                    case Preparing :
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    // Stopped blanks a real title but keeps the no_track placeholder.
                    case Stopped :
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    default :
                        break;
                }

                // Every state change redraws the list, so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // service is stopped and a real title is shown.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.player.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.player.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while onStart's
     * registration lasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intent has arrived at Set Ringtone receiver.

            String action = intent.getAction();

            if ("com.example.player.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.example.player.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
