package com.melrolio.DrDavidJeremiahMessages;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * map, else the one in that file), saves that file and broadcasts SAVED with the request's extras,
 * or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must enter the foreground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and nothing is broadcast.
        if (!"com.example.sermonplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.example.sermonplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.sermonplayer.extra.KEY");
        String path = intent.getStringExtra("com.example.sermonplayer.extra.PATH");
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.cacheFor(file);
            File target = getFileStreamPath(file);
            // With no registered map the file's own map is updated; a missing file starts from an
            // empty map. That map is not registered, so only the file keeps the change.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (target.exists()) {
                    cache.readFrom(target);
                }
            }
            // Downloaded and path are set before the status, so a status listener on the
            // registered map finds both in place.
            cache.setDownloaded(key, true);
            cache.setPath(key, path);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written here rather than through AudioCacheSaver, so the file is updated even when
            // no map is registered.
            cache.writeTo(target);
            action = "com.example.sermonplayer.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.example.sermonplayer.AudioCacheUpdater.broadcast.ERROR";
        }
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) are echoed.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
