/*
 * The app's host for the README's start command, not a test: Robolectric starts MainActivity as a
 * device would, the stand-in ad server of stubs/ serves stubs/adserver/sample, and the app's log
 * is printed while it runs for a few seconds.
 */
package com.garvivik.DarkestCastle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AdServer server = new AdServer(new File("stubs/adserver/sample"));
        server.start();
        try {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            app.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
