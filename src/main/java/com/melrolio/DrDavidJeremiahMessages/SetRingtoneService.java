/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the intent. setSound then picks the public folder for the type,
 * copies the stream that open chooses into a file there, registers it with MediaStore and makes it
 * the default for the type. Whatever setSound throws is caught in onHandleIntent and turns the
 * broadcast into ACTION_ERROR, so the sender hears back once per request either way.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound: copies its audio (the asset,
 * the downloaded copy or the url) to the public folder for the type, adds it to MediaStore and
 * sets it with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.example.player.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.player.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.player.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.example.player.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item gives null here and fails inside setSound, which ends as ACTION_ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            setSound(item, folder, type);
            action = ACTION_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }

        // With CATEGORY_DEFAULT added, only local receivers whose filters list that category match
        // the broadcast.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws Exception {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            // Any type other than notification or alarm, including the default from a missing
            // extra, lands in the ringtones folder.
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        // The source is opened before the output file, so a failed open creates no file; the
        // nested finally blocks close the output, then the input, even when copying fails.
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The mime type comes from the name's extension, e.g. "mp3" gives audio/mpeg; an unknown
        // extension stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // For the three known types exactly one of these flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = null;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // MediaStore may refuse the row (by null, or by throwing, as Android 10 and later do for a
        // raw path); the file itself is set then.
        if (uri == null) {
            uri = Uri.fromFile(file);
        }

        // The uri is the new MediaStore row or, when there is none, the file uri set just above.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Opens the item's audio: the asset for a local file, else the downloaded copy when the cache
     * holds one, else the url.
     */
    private InputStream open(AudioItem item, String folder) throws Exception {
        if (item.isLocalFile()) {
            String path = item.url;
            // A null or empty folder leaves the url as the asset path; folder "audio" and url
            // "a.mp3" give "audio/a.mp3".
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }

        AudioCacheMap cache = AudioCacheService.cacheFor("audio_cache.dat");
        // When the cache is absent or the item is not downloaded, the url is read.
        if (cache != null && cache.isDownloaded(item.url)) {
            File downloaded = new File(cache.getPath(item.url));
            // The index can report a download whose file is gone; then the url is used instead.
            if (downloaded.exists()) {
                return new FileInputStream(downloaded);
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        return connection.getInputStream();
    }
}
