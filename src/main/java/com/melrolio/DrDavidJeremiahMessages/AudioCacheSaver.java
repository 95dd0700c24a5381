package com.melrolio.DrDavidJeremiahMessages;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that file in the app's files folder and broadcasts
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id must match the channel AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must enter the foreground.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        // IntentService's onStartCommand queues the intent for onHandleIntent on its worker
        // thread, one at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
        String action = "com.example.sermonplayer.AudioCacheSaver.broadcast.ERROR";
        // Only a registered map is saved; with none the result is ERROR and the file is left as it
        // was.
        AudioCacheMap cache = AudioCacheService.cacheFor(file);
        if (cache != null) {
            try {
                // writeTo holds the map's lock for the whole write, so no change slips in half
                // way.
                cache.writeTo(getFileStreamPath(file));
                action = "com.example.sermonplayer.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.sermonplayer.extra.FILENAME", file);
        // FILENAME is sent back so receivers can tell which save finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
