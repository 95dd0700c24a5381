package com.melrolio.DrDavidJeremiahMessages;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The activity starts it with the actions below
 * and binds it to read its state; changes are broadcast through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.example.player.audio.action.";
    private static final String EXTRA = "com.example.player.extra.";
    private static final String BROADCAST = "com.example.player.broadcast.";
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running service, for the playlist manager's static calls (main thread only).
    private static AudioService instance;

    /** Where the next start begins, in ms; 0 means the item's saved progress. */
    public int position;

    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem; // the item loaded in the player
    private String title = "";
    private boolean streaming;
    private int playerType;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A PLAY for a playlist the service does not hold waits here until the playlist is loaded.
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    /** A playlist was loaded: a running service takes it when it is the same playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist was expanded: a running service takes it when it is the same playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The manager calls from its worker thread; the service works on the main thread.
    private static void handOver(final Playlist playlist) {
        // Posting to the main looper puts the instance check and takePlaylist on the thread the
        // service's own callbacks use.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service may have stopped before the post runs.
                if (instance != null && playlist != null) {
                    instance.takePlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Progress is saved before release drops the player whose position it reads.
        saveProgress();
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service with a null intent.
        String action = intent.getAction();
        // A start without PLAYER_TYPE keeps the last type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause only from Playing; a pause while preparing is ignored.
            if (state == State.Playing) {
                // Saved while the state is still Playing, since saveProgress skips other states.
                saveProgress();
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // A stop also drops a PLAY still waiting for its playlist.
            pendingPlaylistId = null;
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), null);
            } else {
                // No playlist or no previous track stops playback.
                stop();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), null);
            } else {
                stop();
            }
        }
        // After the system kills it, the service is not restarted.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 means the playlist's current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        String titleExtra = intent.getStringExtra(EXTRA + "TITLE");

        // Another playlist: have it loaded, and play the track once onPlaylistLoaded hands it over.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A newer PLAY replaces any request already waiting.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = titleExtra;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load drops the request; nothing plays.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Resuming the paused item keeps its position; any other track is loaded anew.
        if (state == State.Paused && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index, titleExtra);
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        // A waiting request wins: its playlist becomes current and the requested track plays.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            playTrack(pendingIndex, pendingTitle);
        } else if (newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist)) {
            int index = playlist.getCurrentIndex();
            if (newPlaylist.isValidIndex(index)
                    && AudioItem.isSameItem(newPlaylist.getItem(index), playlist.getCurrentItem())) {
                // The current track stays when it sits at the same index; else the new copy keeps
                // its own current index.
                newPlaylist.setCurrentIndex(index);
            }
            setPlaylist(newPlaylist);
        }
    }

    /** Loads the playlist's item at index into a new player and prepares it. */
    private void playTrack(int index, String titleExtra) {
        // Saves where the old track was before its player is released.
        saveProgress();
        release();
        AudioItem item = playlist.getItem(index);
        // No item at the index: the service stays stopped with nothing loaded.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A title from the intent wins over the item's title; with neither it is "".
        title = !TextUtils.isEmpty(titleExtra) ? titleExtra : (item.title != null ? item.title : "");

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setSource(item);
        } catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }
        // prepareAsync returns at once; playback starts in onPrepared.
        player.prepareAsync();
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
    }

    // A downloaded copy first, then the asset for a file item, else the url itself.
    private void setSource(AudioItem item) throws IOException {
        AudioCacheMap cache = AudioCacheService.cacheFor(CACHE_FILE);
        String path = (cache != null && cache.isDownloaded(item.url)) ? cache.getPath(item.url) : "";
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            player.setDataSource(path);
            streaming = false;
        } else if (item.isLocalFile()) {
            String folder = playlist.folder;
            // e.g. folder "music" and url "a.mp3" give the asset "music/a.mp3".
            String asset = TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url;
            AssetFileDescriptor fd = getAssets().openFd(asset);
            // Offset and length select the asset's bytes in the shared descriptor; the player lets
            // the caller close the descriptor once setDataSource returns.
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            streaming = false;
        } else {
            player.setDataSource(item.url);
            streaming = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // position is used once and reset, so later tracks start from their saved progress.
        int start = position;
        position = 0;
        AudioCacheMap cache = AudioCacheService.cacheFor(CACHE_FILE);
        // Streams have no saved progress to return to.
        if (start == 0 && cache != null && !currentItem.type.isStream()) {
            start = cache.getItem(currentItem.url).progress;
        }
        if (start > 0) {
            mp.seekTo(start);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track starts from the beginning next time, so playTrack must not save its end.
        state = State.Stopped;
        AudioCacheMap cache = AudioCacheService.cacheFor(CACHE_FILE);
        if (cache != null && !currentItem.type.isStream()) {
            // The finished item's progress goes back to 0.
            cache.setProgress(currentItem.url, 0);
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), null);
        } else {
            release();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void fail() {
        // The url is read before release clears currentItem.
        String url = currentItem.url;
        release();
        setState(State.Stopped);
        send(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_could_not_open_file, url)));
    }

    private void stop() {
        saveProgress();
        release();
        setState(State.Stopped);
    }

    // Writes where the current item is to the cache, for the next start of that item.
    private void saveProgress() {
        AudioCacheMap cache = AudioCacheService.cacheFor(CACHE_FILE);
        // Only a started track has a position worth keeping; Preparing and Stopped are skipped.
        if (cache != null && (state == State.Playing || state == State.Paused)
                && !currentItem.type.isStream()) {
            cache.setProgress(currentItem.url, player.getCurrentPosition());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem is null whenever no player is held.
        currentItem = null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the service state for readers of the playlist.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        // The default category matches receivers registered with a category filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    boolean isStreaming() {
        return streaming;
    }

    /** Seeks the loaded track, or sets where the next start begins when none is prepared. */
    void seekTo(int ms) {
        // Only a started player can seek.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        } else {
            // Kept for onPrepared, which seeks there and resets it.
            position = ms;
        }
    }

    /** A track is loaded in the player (preparing, playing or paused). */
    boolean hasTrack() {
        return state != State.Stopped;
    }

    String getTitle() {
        return title;
    }

    /** The item loaded in the player, null when none. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Idle: ready to start a track. */
    boolean isPrepared() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    State getState() {
        return state;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode wins while one is held.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    Playlist.PlayMode getPlayMode() {
        return (playlist != null) ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /** The position of the prepared track in ms, -1 when none. */
    int getPosition() {
        // -1 while preparing or stopped, when the player has no position to give.
        return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /** The duration of the prepared track in ms, -1 when unknown. */
    int getDuration() {
        return (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }
}
