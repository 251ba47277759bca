package com.dormetro.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.dormetro.android.ui.intro.IntroActivity;

import stubserver.StubServer;

/**
 * The start: SisApp and the manifest's launcher activity as Android starts them, against the stub server,
 * on a device with Play services whose user grants the location permission. Prints the screen it lands on
 * and writes target/start.png. (README: the start command.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final StubServer server = new StubServer();

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void newDeviceLandsOnIntro() throws Exception {
        // The start clears the app's preferences first, so this is always a new device with no
        // session.
        Activity screen = TestApp.start(server);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : TestApp.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        // The decor view has a size only because the activity was set up and laid out. NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a new device has no session: the start routes to Intro
        assertEquals(IntroActivity.class, screen.getClass());
    }
}
