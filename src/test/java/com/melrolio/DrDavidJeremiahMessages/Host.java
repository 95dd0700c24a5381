package com.melrolio.DrDavidJeremiahMessages;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric leaves out: it hands the intents the app starts to service
 * instances, created once each, and the binders of the bound services to bindService.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts every delivered start, so each startCommand gets a new id: 1, 2, 3 and so on.
     */
    private int startId;
    /** Robolectric records the intents of bindService as started too; these only bind. */
    private final Intent[] bindOnly;

    /** Creates the services that the activity binds, so that its binds (matched by intent) connect. */
    Host() {
        // A new device: no broadcast receiver, playlist or cache index is left from another test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio495067_PlaylistManager.setCurrentPlaylist(null);
        // These intents are bound once here. When the shadow also lists them as started, runUntil
        // matches them with filterEquals and drops them.
        bindOnly = new Intent[] {
                new Intent("com.example.player.audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class) };
        // PLAY is bound as well but is left out of bindOnly. A started PLAY is therefore still
        // delivered through startCommand.
        for (Intent intent : new Intent[] { bindOnly[0], bindOnly[1],
                new Intent("com.example.player.audio.action.PLAY", null, app, AudioService.class) }) {
            // The instance made here is the one that later gets startCommand, so a bind and a
            // start reach the same service.
            Service service = controller(intent.getComponent().getClassName()).get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        // The cast holds because the controller was built from the class with this same name.
        return (S) controller(cls.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        // Each service is built and created at most once per class name. A name that does not
        // resolve fails as IllegalStateException.
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Long-presses the row as a user does and returns its context menu item of the group. */
    static MenuItem contextItem(Activity activity, View row, int group) {
        if (!row.performLongClick()) {
            throw new AssertionError("no context menu for the row");
        }
        // The long press leaves its menu in this field of the window. Only the first item of the
        // group is returned.
        Menu menu = ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu item of group " + group);
    }

    /** Delivers started intents and runs the main looper until the condition holds. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idle first, so work that is already posted and starts services is recorded before
            // the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1])) {
                    continue;
                }
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                // Idle after each delivery. What the service posts, including further starts, then
                // runs before the next intent.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is read only once the start queue is empty. A timeout of 0 still gives
            // one full pass.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Background threads keep running in real time, so the wait polls every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }

    /** Runs for a while so that background work started now can finish. */
    void settle(long millis) {
        // The condition is never true, so the full time always passes and the result is always
        // false.
        runUntil(() -> false, millis);
    }
}
