/*
 * Launches whatever activity the package manager's launch intent names, on a 360x640dp xhdpi
 * screen with native graphics. It waits until the test server has logged two requests. Then it
 * draws the window's decor view into a bitmap and writes it and the text from shownTexts to
 * target/start. It passes when that text holds both "Temperature" and "Done", the labels of the
 * first-run settings screen.
 */
package com.dordeto.weather.forecast.radar;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start: launches the app from its launcher entry as Android would, against the stand-ins,
 * lets the main looper run, and writes what the screen it reaches shows to target/start/
 * (screen.png and screen.txt).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends StubServerTest {

    @Test
    public void launcherShowsTheFirstRunSetup() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The activity class is loaded by name from the launch intent's component, so the test
        // follows whatever the manifest marks as the launcher. setup().visible() takes it through
        // create, start and resume and attaches its window, so the decor view exists to be drawn.
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().visible().get();
        // Two logged requests is the point this test treats as the IP lookup having been made.
        waitFor("the IP lookup", () -> server.requests().size() >= 2);

        View root = activity.getWindow().getDecorView().getRootView();
        // A window that was never laid out has width 0, and createBitmap rejects a zero size. The
        // fallback lays the root out at 720x1280 pixels, which is 360x640dp at xhdpi's factor of
        // 2.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
        }
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        String texts = shownTexts(root);
        Files.write(new File(dir, "screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        System.out.println("start: " + activity.getClass().getSimpleName() + " -> " + dir.getAbsolutePath()
                + "/screen.png, screen.txt");

        // The gathered text is the failure message, so a failing run prints everything found on
        // screen.
        assertTrue(texts, texts.contains("Temperature") && texts.contains("Done"));
    }
}
