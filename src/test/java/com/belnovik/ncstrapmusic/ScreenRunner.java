/*
 * A manual runner rather than a check: it asserts nothing and only prints the screen's title, its
 * now-playing text and each row's title, description and URI, then writes the window out as a PNG.
 * It reuses a stream server already on port 8000 and stops only a server it started itself.
 */
package com.belnovik.ncstrapmusic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

import streamserver.StreamServer;

/**
 * Starts the screen named by -Dscreen (Audio371446 unless given) under Robolectric, the app's
 * host, with the stream server stand-in on localhost:8000; prints what the screen shows and saves
 * a screenshot to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRunner {

    @Test
    public void show() throws Exception {
        // Run e.g. with -Dscreen=Audio371968; the name must be a class in
        // com.belnovik.ncstrapmusic, or Class.forName throws.
        String name = System.getProperty("screen", "Audio371446");
        StreamServer server = null;
        try {
            server = StreamServer.start(8000, new File("src/main/assets/Audio371446"));
        } catch (BindException alreadyRunning) {
            System.out.println("Using the stream server already on port 8000");
        }
        try {
            AppHost host = new AppHost();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("com.belnovik.ncstrapmusic." + name);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            host.run();
            System.out.println("Screen " + name + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            // The adapter is checked on each pass, so a screen without one prints no rows.
            for (int index = 0; adapter != null && index < adapter.getItemCount(); index++) {
                AudioItem item = adapter.getItem(index);
                System.out.println("  " + (index + 1) + ". " + item.title + " - " + item.description + " <" + item.uri + ">");
            }
            save(activity.getWindow().getDecorView(), new File("target/screens/" + name + ".png"));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static void save(View root, File file) throws IOException {
        // The decor view has its laid-out size from setup(): the w360dp-h640dp-xhdpi qualifier at
        // 2x density gives 720 by 1280 pixels, and NATIVE graphics mode makes draw() paint real
        // pixels; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
