/*
 * Starts the app from the config in stubs/server/bmob/VideoDownload.json, prints the visible texts
 * of the main screen, and draws the screen's decor view into a PNG under target. The server is
 * stopped once the class has finished.
 */
package com.calnotra.bnewmusicplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

/**
 * The start command (see README): runs the app in Robolectric, its host here, prints the main
 * screen's texts and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The file's text is used as it stands as the remote config.
        AppHost.setUp(new String(Files.readAllBytes(Paths.get("stubs/server/bmob/VideoDownload.json")), "UTF-8"));
        G_MainActivity main = AppHost.launch();
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        for (String text : AppHost.visibleTexts(main)) {
            System.out.println(text);
        }
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // This draw produces real pixels because the class runs in Robolectric's native graphics
        // mode.
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests of the class and stops the server returned by
        // StandInServer.start().
        StandInServer.start().stop();
    }
}
