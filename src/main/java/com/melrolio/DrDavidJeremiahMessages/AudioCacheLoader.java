/*
 * Each start intent is handled on the IntentService's worker thread, one at a time. A missing file
 * is reported without creating a map. For an existing file, the map is filled completely and only
 * then registered. Every handled intent, successful or not, ends in one local broadcast carrying
 * the file name.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files folder into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.example.sermonplayer.extra.FILENAME");
        String action;
        // getFileStreamPath resolves the name inside the app's private files folder, which is
        // where AudioCacheSaver writes it.
        File source = getFileStreamPath(file);
        if (!source.exists()) {
            action = "com.example.sermonplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            // With no delete callback, an entry evicted during reading still has its downloaded
            // file deleted, but nothing reports it.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.readFrom(source);
                // A read that fails partway throws before this line, so a half-filled map is never
                // registered.
                AudioCacheService.registerCache(file, cache);
                action = "com.example.sermonplayer.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.example.sermonplayer.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.sermonplayer.extra.FILENAME", file);
        // The request's MERGE_AND_DELETE is copied to the result unread, and is false when the
        // request did not set it.
        result.putExtra("com.example.sermonplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.sermonplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
