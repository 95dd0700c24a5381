/*
 * Launches each of the two launcher activities under Robolectric with native graphics and waits
 * until its screen has content. It then draws the decor view into a bitmap, writes it as a PNG and
 * checks what is on screen. screenshot runs only after setup and the waits, because it sizes the
 * bitmap from the laid-out decor view.
 */
package com.melrolio.DrDavidJeremiahMessages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: each launcher screen run in the host. The audio screen, with its playlist built by the
 * manager, is written to target/screenshot-audio.png; the web screen to target/screenshot-web.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherScreenShowsThePlaylist() throws Exception {
        Host host = new Host();
        ActivityController<Audio495067> controller = Robolectric.buildActivity(Audio495067.class).setup();
        Audio495067 activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter is checked for null before counting, so the condition can be polled before
        // the list has one.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
        host.settle(300);
        screenshot(activity, "target/screenshot-audio.png");
        // Three children means each of the three items got a laid-out row, not only that the
        // adapter counts them.
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void webScreenShowsItsToolbar() throws Exception {
        Facebook67653 activity = Robolectric.buildActivity(Facebook67653.class).setup().get();
        // Running the main looper's pending tasks lets work posted during setup finish before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "target/screenshot-web.png");
        assertEquals(activity.getString(R.string.Facebook67653_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A zero width or height, from a window never laid out, makes createBitmap throw and fails
        // the test.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
