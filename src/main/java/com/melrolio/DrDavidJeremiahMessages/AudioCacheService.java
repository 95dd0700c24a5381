package com.melrolio.DrDavidJeremiahMessages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    String currentFile = "";
    AudioCacheMap cache;
    LocalBroadcastManager broadcaster;


    private AudioCacheSaverReceiver saverReceiver;
    private String savingFile;
    private String pendingLoadFile = ""; // the file to load into the cache if the save is in progress. May be empty.

    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private StatusCallback listener;
    private StatusCallback statusListener;
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int downloadCount;

    private long lastChangeTime; // the time the last change was made to the cache
    private long lastSaveTime; // the time the last finished save started
    private long saveStartTime; // the time the running save started

    static int defaultCacheSize() {
        return 1024;
    }

    private static Map<String, AudioCacheMap> cacheRegistry;

    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String from, String to, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(from, to);
            } else {
                AudioCacheService.this.broadcastError(from, AudioCacheService.this.getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    public AudioCacheService() {
        cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

        statusListener = new StatusCallback() {
            @Override
            public void onStatusChanged(String file, CacheItem.Status status) {
                // Every status change marks the cache dirty; saveIfChanged compares this against
                // lastSaveTime.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.example.sermonplayer.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.sermonplayer.extra.STATUS", status.name());
                intent.putExtra("com.example.sermonplayer.extra.FILE", file);
                broadcaster.sendBroadcast(intent);

                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(file, status);
                }
            }
        };
    }

    /**
     * Extracts the file name after the last delimiter in a path.
     */
    static String fileNameOf(String path) {
        // Null gives an empty name rather than an exception, so notification text can be built
        // from a missing extra.
        if (path == null) {
            return "";
        }
        // Forward slashes take precedence: backslashes are only looked for when there is no '/'.
        // For example "a\\b/c.mp3" gives "c.mp3" and "a\\b.mp3" gives "b.mp3".
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            idx = path.lastIndexOf('\\');
        }
        if (idx >= 0) {
            return path.substring(idx + 1);
        }
        return path;
    }

    /**
     * If a non-empty keyed string, registers a cache map with its keyed string (audio file name).
     * A null cache removes the registration.
     * @param file name of the audio file being cached
     * @param cache the cache associated with the audio file
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        // Null or empty names are ignored in both directions, so a registration can never be made
        // or dropped under "".
        if (file != null && file.length() > 0) {
            // Created lazily; it is a ConcurrentHashMap because the registry is static and read
            // from callbacks outside the service instance.
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(file, cache);
                } else {
                    cacheRegistry.remove(file);
                }
            }
        }
    }

    /**
     * Sends a broadcast to interested receivers indicating that the audio file was already
     * in the cache.
     * @param from_uri  the uri of the file on the server
     * @param to_path   the path on the local device where the file was found
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.sermonplayer.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets broadcast receivers know an item was downloaded.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.sermonplayer.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets broadcast receivers know an item was deleted.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.sermonplayer.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets broadcast receivers know that saving or loading a cache file was cancelled.
     * @param file name of the cache file
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.sermonplayer.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets broadcast receivers know an error occurred, without naming a file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts the loader service for the cache file unless it is already loading.
     *
     * @param file the audio file name to load
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0) {
            // The same file is never started twice while it is loading; loadingFile is cleared
            // again by the loaded, cancelled or error broadcasts.
            if (!file.equals(loadingFile)) {
                // A load of the file being saved waits for the save to end; the saver receiver
                // starts it then.
                if (file.equals(savingFile)) {
                    pendingLoadFile = file;
                    return;
                }
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.example.sermonplayer.extra.FILENAME", file);
                loadingFile = file;
                startService(i);

                // A direct start supersedes a load that was waiting on a save of the same file.
                if (file.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Getting the registered cache for the file, if it is registered, else null.
     * @param file audio file name to lookup
     * @return a cache registered for the audio file name, or null if not found
     */
    public static AudioCacheMap cacheFor(String file) {
        if (file != null && file.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(file);
        }
        return null;
    }

    /**
     * Stores a flag on the device to indicate that the cache map does not exist.
     * @param c     The application context.
     * @param file  Name of the destination file
     */
    private static void markNotFound(Context c, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns whether a flag on the device to indicate that the cache map does not exist is set.
     * @param c Application context
     * @param file  Name of the destination file
     * @return true if the flag is set to true in preferences
     */
    static boolean isNotFound(Context c, String file) {
        boolean result = false;
        // Unlike markNotFound, this throws on a null file name.
        if (file.length() > 0) {
            SharedPreferences prefs = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + file, false);
            }
        }
        return result;
    }

    /**
     * Merges the current cache into the cache loaded for the file and makes it the current
     * cache. Then deletes the loaded file, marks it as not found and drops its registration.
     * @param file name of the audio file to be merged with the current file's cache and deleted
     * @return true if a cache was registered for the file, false otherwise
     */
    private boolean mergeCache(String file) {
        boolean result = false;
        if (file != null && file.length() > 0) {
            // The current file is never merged into itself this way; that case goes through
            // setCurrentFile.
            if (!file.equals(currentFile)) {
                AudioCacheMap loadedCache = AudioCacheService.cacheFor(file);
                if (loadedCache != null) {
                    if (loadedCache != null) {
                        loadedCache.deleteCallback = deleteCallback;
                        loadedCache.statusCallback = statusListener;
                        AudioCacheMap thisCache = cache;
                        // The loaded map receives the current entries, not the other way round; on
                        // duplicate keys AudioCacheMap.merge decides which one wins.
                        if (loadedCache != thisCache && thisCache != null) {
                            loadedCache.merge(thisCache);
                        }
                        cache = loadedCache;
                        // The merged map is re-registered under the current file name, replacing
                        // the earlier entry, before the side file's own entry is removed.
                        AudioCacheService.registerCache(currentFile, cache);
                    }

                    // Now delete the file used for loading the map
                    File loadFile = getFileStreamPath(file);
                    String path = loadFile.getAbsolutePath();
                    if (loadFile.exists()) {
                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public void onDeleted(boolean didDelete) {
                                // the result is not used
                            }
                        });
                        fdt.execute(path);
                    }
                    // The side file is marked not found even if the async delete has not finished
                    // or fails.
                    markNotFound(this, file);
                    // get rid of cacheRegistry entry for the file
                    AudioCacheService.registerCache(file, null);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Asks the updater to mark the item as downloaded in the cache of another audio file.
     */
    private void queueFileCopy(String file, String key, String path, Intent source) {
        if (file != null && !file.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.example.sermonplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.example.sermonplayer.extra.AUDIO_CACHE_FILENAME", file);
            intent.putExtra("com.example.sermonplayer.extra.KEY", key);
            intent.putExtra("com.example.sermonplayer.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ends one download. When none are left, saves the cache if needed and leaves the foreground.
     */
    private void finishDownload() {
        // Clamped at zero so an extra finish event, for example from both the downloader and the
        // updater for the same uri, cannot drive the count negative and hold the service in the
        // foreground later.
        downloadCount--;
        if (downloadCount <= 0) {
            downloadCount = 0;
            // The save runs before leaving the foreground, so status changes from the finished
            // downloads are written out once per batch rather than once per file.
            saveIfChanged();
            stopForeground(true);
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.example.sermonplayer.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (file != null && file.equals(currentFile));

            if ("com.example.sermonplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.sermonplayer.extra.FROM_URI");
                // Events for other cache files are only applied when the current cache already
                // holds the uri; otherwise they are ignored here.
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri))) {
                    String to_path = intent.getStringExtra("com.example.sermonplayer.extra.TO_PATH");
                    cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPending(from_uri);

                    AudioCacheService.this.broadcastDownloading(from_uri, to_path);
                }
            }

            if ("com.example.sermonplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.sermonplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (isCurrent || cache.contains(from_uri)) {
                        String to_path = intent.getStringExtra("com.example.sermonplayer.extra.TO_PATH");
                        cache.setDownloaded(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.sermonplayer.extra.AUTOPLAY", false);
                        // For another cache file the updater's SAVED broadcast sends it instead.
                        if (autoplay && isCurrent) {
                            PendingIntent pending = intent.getParcelableExtra("com.example.sermonplayer.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // intentionally left blank
                                }
                            }
                        }

                        // Only finish if the download belongs to the current file or was queued here
                        boolean finishThis = (isCurrent || isPending(from_uri));
                        removePending(from_uri);

                        AudioCacheService.this.broadcastDownloaded(from_uri, to_path);
                        if (finishThis) {
                            finishDownload();
                        }
                    }
                    // When the download belongs to another cache file
                    if (!isCurrent) {
                        String to_path = intent.getStringExtra("com.example.sermonplayer.extra.TO_PATH");
                        // The original intent's extras, including any autoplay PendingIntent, are
                        // copied so the updater can echo them back in its SAVED broadcast.
                        queueFileCopy(file, from_uri, to_path, intent);
                    }
                }
            }

            if ("com.example.sermonplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.sermonplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri))) {
                    long bytes_read = intent.getLongExtra("com.example.sermonplayer.extra.PROGRESS_BYTES", 0);
                    long content_length = intent.getLongExtra("com.example.sermonplayer.extra.TOTAL_BYTES", 0);
                    String name = "";
                    String to_path = intent.getStringExtra("com.example.sermonplayer.extra.TO_PATH");
                    if (to_path != null) {
                        name = AudioCacheService.fileNameOf(to_path);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) content_length, (int) bytes_read, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.sermonplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.sermonplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri))) {
                    cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(from_uri)) {
                        removePending(from_uri);
                        finishDownload();
                    }
                }
            }

            if ("com.example.sermonplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.sermonplayer.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (isCurrent || cache.contains(from_uri))) {
                    cache.setStatus(from_uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.example.sermonplayer.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        AudioCacheService.this.broadcastError(from_uri, message);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || isPending(from_uri)) {
                        removePending(from_uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sermonplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
                // Results for any file other than the one being saved are ignored; with only one
                // savingFile, a second startSave for a different file replaces it and the first
                // result is dropped.
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    AudioCacheService.this.broadcastSaved(file);
                    savingFile = "";

                    // A load that was held back because this file was being saved starts only
                    // after the save ends, whether it succeeded, was cancelled or failed, so the
                    // loader never reads a half-written file.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.example.sermonplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.example.sermonplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sermonplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.sermonplayer.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // In merge mode the loaded map is a side file; its entries absorb the
                        // current cache and it becomes the current cache, and the loadingFile
                        // guard is not cleared here.
                        boolean success = mergeCache(file);
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else {
                        // A load that finishes after the user has switched to another file is
                        // discarded, and loadingFile stays set, so a repeat request for that file
                        // is skipped until a cancel or error clears it.
                        if (file.equals(currentFile)) {
                            // The registry already holds the freshly loaded map for this file, so
                            // this swaps it in and merges any items added while loading.
                            setCurrentFile(file, true);
                            if (file.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.sermonplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.example.sermonplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.sermonplayer.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is remembered in preferences so it need not be
                // tried again, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.sermonplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.sermonplayer.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.sermonplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.sermonplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.sermonplayer.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.sermonplayer.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.example.sermonplayer.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intentionally left blank
                            }
                        }
                    }

                    // Only uris queued from this service count toward downloadCount; copies
                    // requested for other cache files only broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);

                        AudioCacheService.this.finishDownload();
                    } else {
                        // not queued here, so only send the broadcast
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.sermonplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.sermonplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.example.sermonplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.sermonplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the cache and the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; earlier versions use the channel id passed to the
        // builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel androidChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            androidChannel.setShowBadge(false);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);
            notificationManager.createNotificationChannel(androidChannel);
        }

        // The constructor already built a map, so this only replaces it if something cleared it or
        // set it to the EMPTY sentinel before onCreate.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // The callback is attached here too, because the map built in the constructor is created
        // without it.
        this.cache.statusCallback = statusListener;

        IntentFilter filter;

        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.example.sermonplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.sermonplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.sermonplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.sermonplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.sermonplayer.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.example.sermonplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.sermonplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.sermonplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.example.sermonplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.sermonplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.sermonplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.sermonplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.example.sermonplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.sermonplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.sermonplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    private void showForeground(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called to perform work each time {@link Context#startService} is called.
     * @param intent The Intent supplied to {@link Context#startService}
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return {@link #START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Throws if the intent or its action is null; a service restarted after being killed would
        // get a null intent, but START_NOT_STICKY keeps that from happening.
        String action = intent.getAction();
        if (action.equals("com.example.sermonplayer.AudioCache.action.START")) {
            // nothing to do, starting the service is enough

        } else if (action.equals("com.example.sermonplayer.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
            if ((file == null || file.length() == 0)) {
                // An empty file name falls back to currentFile; if both are empty, startSave and
                // startLoader ignore the request.
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.sermonplayer.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs, even with nothing new since the last
            // save.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                startSave(file);
            }
        } else if (action.equals("com.example.sermonplayer.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
            if ((file == null || file.length() == 0)) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            startLoader(file);
        } else if (action.equals("com.example.sermonplayer.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.example.sermonplayer.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.example.sermonplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.sermonplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.sermonplayer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.sermonplayer.extra.AUTOPLAY_INTENT");

            this.download(from_uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.sermonplayer.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.example.sermonplayer.extra.FROM_URI");

            this.delete(from_uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saving here relies on savingFile having just been reset, so the save always starts; its
        // result broadcast can no longer arrive because the saver receiver is gone.
        saveIfChanged();

        if (cache != null) {
            // Callbacks are detached because the map may stay in the static registry after the
            // service is gone and must not call back into it.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public final void setProgress(String file, int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }

    public final void setDownloaded(String file, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(file, downloaded);
        }
    }

    public final void setProgress(String file, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(file, progress, status);
        }
    }

    public final void setStatus(String file, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }

    /**
     * Lets broadcast receivers know the cache file was saved.
     * @param file name of the file that was saved
     */
    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets broadcast receivers know the cache file was loaded.
     * @param file name of the file that loaded
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets broadcast receivers know a file is downloading.
     * @param from_uri  the uri of the file on the server
     * @param to_path   the path on the local device where the file is to be saved
     */
    void broadcastDownloading(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.sermonplayer.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.sermonplayer.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.sermonplayer.extra.TO_PATH", to_path);
        broadcaster.sendBroadcast(intent);
    }

    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSave(currentFile);
        }
    }

    /**
     * Sets the current file to load. Registers a map with the AudioCacheService for the file.
     *
     * @param file the audio file name to load
     * @param merge if true, it will add any items in the existing cache map, if it exists
     */
    final void setCurrentFile(String file, boolean merge) {
        AudioCacheMap cacheForFile = AudioCacheService.cacheFor(file);
        if (cacheForFile == null) {
            // A file with no registered map gets a fresh empty map at once; its saved contents
            // arrive later through the loader and are merged in then.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusCallback = statusListener;
            AudioCacheService.registerCache(file, cache);
            startLoader(file);
        } else {
            cacheForFile.deleteCallback = deleteCallback;
            cacheForFile.statusCallback = statusListener;
            AudioCacheMap thisCache = cache;
            // When merge is false, the items in the previous map are not carried over to this
            // file.
            if (merge && thisCache != null && cacheForFile != thisCache) {
                cacheForFile.merge(thisCache);
            }
            cache = cacheForFile;
        }
        currentFile = file;
    }

    /**
     * Starts saving the current cache map to a file with the given name. If
     * the file is already being saved, does nothing.
     *
     * @param file name of file to save.
     */
    final void startSave(String file) {
        startSaver(file, cache);
    }

    /**
     * Start the saver service to save the current list of key/value pairs the {@code cache} to the folder for
     * the audio file {@code file}.
     * @param file the audio file name
     * @param cache the cache associated with the file
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                // Only the file name is sent; the saver finds the map through the registry, which
                // is why it is registered just before starting.
                if (!file.equals(savingFile)) {
                    // No need to re-save the same item
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(file, cache);
                    i.putExtra("com.example.sermonplayer.extra.FILENAME", file);
                    savingFile = file;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Returns true if the cache has changes that have not yet been saved.
     *
     * @return true if the last change is newer than the last save
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Add the key to the list of items pending download. Creates the set if needed.
     * @param key   the uri of the audio file on the server
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Removes the key from the pending queue. Removes the pending queue if empty.
     * @param key   the uri of the audio file on the server
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // The set is dropped when empty, so isPending must handle null.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Returns true if the item is known to have been queued for download. If the item has not
     * yet begun downloading, it will return true.
     * @param key   the uri of the audio file on the server
     * @return      true if in the pending list
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Queues a file to be downloaded from the server to the local storage. Skips if the item is
     * already downloaded or is already downloading.
     * @param from_uri  uri of the audio file on the server
     */
    public final boolean download(String from_uri) {
        return this.download(from_uri, false, false, null);
    }

    /**
     * Returns true if the cache has an item for the uri.
     * @param from_uri  uri of the audio file on the server
     */
    public final boolean hasItem(String from_uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(from_uri);
        }

        return result;
    }

    /**
     * Returns true if the item has been downloaded.
     * @param from_uri  uri of the audio file on the server
     */
    public final boolean isDownloaded(String from_uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(from_uri);
        }
        return result;
    }

    /**
     * If the item was downloaded, deletes its file on this device. When the file cannot be
     * deleted, it sends an error broadcast.
     * @param from_uri  Audio file url of the item to be deleted
     * @return true if the item was downloaded and its deletion was started
     */
    public final boolean delete(String from_uri) {
        boolean result = false;
        // Returns false when the item is not downloaded.
        if (cache != null && from_uri != null && from_uri.length() > 0) {
                if (cache.isDownloaded(from_uri)) {
                    String path = cache.getPath(from_uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            final AudioCacheMap itemCache = cache;
                            FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onDeleted(boolean didDelete) {
                                    if (didDelete) {
                                        // Runs after the async delete completes, against the map
                                        // that held the item, even if another map is current now.
                                        itemCache.setDownloaded(from_uri, false);
                                        itemCache.setStatus(from_uri, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(from_uri, path);
                                    } else {
                                        AudioCacheService.this.broadcastError(from_uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            fdt.execute(path);
                        } else {
                            // A file already gone from disk is treated as deleted, but no DELETED
                            // broadcast is sent.
                            cache.setDownloaded(from_uri, false);
                            cache.setStatus(from_uri, CacheItem.Status.READY);
                        }
                    }
                    // True once the item was found downloaded, even when the path was empty and
                    // nothing was done.
                    result = true;
                }
        }
        return result;
    }

    public final CacheItem getItem(String from_uri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(from_uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Gets the cache's file name for the item.
     */
    public final String getFileName(String file) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(file);
        }
        return result;
    }

    /**
     * Gets the local path of the downloaded item.
     * @param from_uri  uri of the audio file on the server
     * @return local path of the downloaded item
     */
    public final String getPath(String from_uri) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(from_uri);
        }
        return result;
    }

    /**
     * Gets the downloaded folder name of the cache
     * @return folder name for the files downloaded.
     */
    public final String getFolder() {
        String result = "";
        if (cache != null) {
            result = cache.getFolder();
        }
        return result;
    }

    /**
     * Queues an item for download unless it is already pending or, when not overwriting,
     * already downloaded and present on the device.
     * @param from_uri  uri of the audio file on the server
     * @param overwrite will cause an existing file to be downloaded again if true
     * @return true if from_uri is pending, already in the cache or has been added to the downloader.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // Returns before showForeground, so a repeated request for a pending uri does not raise
        // downloadCount; every later return path below does raise it.
        if (isPending(from_uri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Each call past the pending check adds one to downloadCount; the already-in-cache and
        // no-connectivity paths lower it again at once through finishDownload, a queued download
        // on its download, cancel or error event.
        showForeground(notification);

        if (cache != null && from_uri != null && from_uri.length() > 0) {
            // True means "downloaded and not overwriting"; the file must also
            // still exist on disk, otherwise the item is downloaded again.
            boolean alreadyDownloaded = !overwrite && cache.isDownloaded(from_uri);
            if (alreadyDownloaded) {
                String path = cache.getPath(from_uri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from_uri, path);
                    finishDownload();
                    return true;
                }
            }

            if (ConnectivityChecker.isAvailable()) {
                cache.setStatus(from_uri, CacheItem.Status.QUEUED);
                File toDir = new File(cache.getFolder());
                toDir.mkdirs();
                String to_path = cache.createPath(from_uri);
                cache.setPath(from_uri, to_path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.sermonplayer.extra.FROM_URI", from_uri);
                intent.putExtra("com.example.sermonplayer.extra.TO_PATH", cache.getPath(from_uri));
                intent.putExtra("com.example.sermonplayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.sermonplayer.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back, and FileDownloaderReceiver compares it
                // with currentFile; if the current file changes mid-download, the result is routed
                // to the updater for the old cache instead.
                intent.putExtra("com.example.sermonplayer.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.sermonplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.sermonplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the caller passed;
                // overwrite only decides whether the existence check above is skipped.
                intent.putExtra("com.example.sermonplayer.extra.OVERWRITE", false);

                ArrayList<String> unacceptableContentTypes = new ArrayList<>();
                unacceptableContentTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.sermonplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);

                startService(intent);

                // Added only after startService, so a failed connectivity check leaves nothing
                // pending and the caller gets false.
                addPending(from_uri);
                result = true;
            } else {
                finishDownload();
            }
        }

        return result;
    }

}
