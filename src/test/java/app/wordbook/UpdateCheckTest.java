/*
 * Tests the app's update check and its update notice under Robolectric. serve runs the stubs/ feed
 * as a child process and puts the URL it prints into the wordbook.feed system property; start then
 * launches MainActivity, waits for its update-check thread and returns the dialog it left, if any.
 * stop kills the feed after each test and points the property back at an unreachable URL, so tests
 * that never call serve see a dead feed.
 */
package app.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Process feed;

    /** Serves a folder holding this release through the stubs/ feed and points the app at it. */
    private void serve(String release) throws Exception {
        File dir = Files.createTempDirectory("releases").toFile();
        // The file can be empty because the feed builds update.json from file names alone.
        new File(dir, "wordbook-" + release + ".apk").createNewFile();
        // No port argument is given, so the feed binds a free port. The relative script path needs
        // the project root as the working directory.
        feed = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateFeed.java", dir.getPath())
                .redirectErrorStream(true).start();
        // readLine blocks until the feed prints its URL, which it does only after its server has
        // started, so the app never sees a feed that isn't listening yet.
        System.setProperty("wordbook.feed", new BufferedReader(new InputStreamReader(feed.getInputStream())).readLine());
    }

    @After
    public void stop() {
        if (feed != null) feed.destroy();
        // Nothing normally listens on port 1, so this gives the default unreachable feed.
        System.setProperty("wordbook.feed", "http://localhost:1/update.json");
    }

    /** Starts the app and lets its update check finish. */
    private AlertDialog start() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // Joining the worker first means whatever it posts to the main thread is already queued
        // when idle runs it.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update-check")) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when no dialog has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerReleaseIsOfferedAndDownloadOpensItInTheBrowser() throws Exception {
        // 1.10 must beat the app's 1.2 by number (10 > 2), although as a string "1.10" sorts
        // before "1.2".
        serve("1.10");
        AlertDialog d = start();
        assertEquals("Wordbook 1.10 is out.", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(System.getProperty("wordbook.feed").replace("update.json", "wordbook-1.10.apk"), i.getDataString());
    }

    @Test
    public void anUnreachableFeedOrOneNotNewerShowsNothing() throws Exception {
        assertNull(start());
        // 1.2 equals the app's own version, so it is not newer.
        serve("1.2");
        app.getSharedPreferences("update", 0).edit().clear().commit(); // a day has passed
        assertNull(start());
    }

    @Test
    public void packageReplacedPostsTheUpdatedNoticeAndOtherBroadcastsNothing() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // setPackage keeps the broadcast to this app's receivers; boot-completed serves as the
        // broadcast that must post nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Wordbook updated to version 1.2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_note, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
