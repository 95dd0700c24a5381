package com.melrolio.DrDavidJeremiahMessages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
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

/**
 * The start: the launcher screen run in the host, with its playlist built by the manager; a
 * screenshot of it is written to target/screenshot-audio.png.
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
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
        host.settle(300);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot-audio.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(3, list.getChildCount());
    }
}
