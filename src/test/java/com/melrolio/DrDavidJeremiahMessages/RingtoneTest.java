/*
 * Tests setting a track as the notification sound from the row's context menu. Each test grants
 * storage permission, sets the write-settings app op, opens the screen and waits for its three
 * rows. One test follows a successful set up to the broadcast, the copied file and the default
 * notification uri. The other walks three refusals in turn: no write permission, storage removed,
 * and a stream row, checking each time that the ringtone service was not started.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting a track as the notification sound through the context menu, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh Host from this initializer.
     */
    private final Host host = new Host();
    private Audio495067 activity;
    private RecyclerView list;

    private void start(boolean canWriteSettings) {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(canWriteSettings);
        activity = Robolectric.buildActivity(Audio495067.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits for an adapter and all three rows, since the context menu is opened on a row view.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getChildCount() == 3, 10000));
    }

    private void setCanWrite(boolean canWrite) {
        // Sets the write-settings app op for this app's uid and package; false gives MODE_ERRORED,
        // which the refusal test expects to bring up the permission dialog.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row and selects "Set as notification sound" (group 2) from its context menu. */
    private void setAsNotificationSound(int row) {
        // Looks the row up by adapter position, not by child index.
        activity.onContextItemSelected(Host.contextItem(activity, list.getLayoutManager().findViewByPosition(row), 2));
    }

    private boolean ringtoneServiceStarted() {
        Intent intent;
        boolean started = false;
        // Drains the started-service queue, so a call sees only intents started since the last
        // drain by this method or by Host.runUntil.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            started |= SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void fileBecomesTheNotificationSound() throws Exception {
        // Storage must be mounted before the screen starts, or the set is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start(true);
        AtomicBoolean set = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                set.set(true);
            }
        }, filter);
        setAsNotificationSound(0);
        // The set counts as done once SetRingtoneService.ACTION_RINGTONE_SET is broadcast, caught
        // by the local receiver registered just above.
        assertTrue(host.runUntil(set::get, 10000));

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "welcome.wav");
        int size = 0;
        try (InputStream in = host.app.getAssets().open("Audio495067/welcome.wav")) {
            while (in.read() != -1) size++;
        }
        // The copy is named after the asset's file name and must have the same length as the
        // asset, counted byte by byte.
        assertEquals(size, copy.length());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // Only the notification default is set; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusalsAskForWriteSettingsAndRejectStreamsAndMissingStorage() {
        start(false);
        setAsNotificationSound(0);
        // Settling lets the dialog show; its positive button must open the write-settings screen
        // for this package.
        host.settle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(200);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.getData());
        assertFalse(ringtoneServiceStarted());

        setCanWrite(true);
        // Write access is allowed now, so the next refusal comes from the removed storage and is
        // shown as a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setAsNotificationSound(0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is the live stream, which is refused by toast even with storage mounted.
        setAsNotificationSound(2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }
}
