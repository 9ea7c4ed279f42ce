/*
 * Checks a JSON feed for a newer release at most once per 24 hours, and separately posts a notice
 * naming the installed version. auto stores the check time in the "update" preferences before it
 * starts the network thread. The worker thread parses the version and url, compares the version
 * with the installed versionName through newer, and hands any offer back to the UI thread with
 * runOnUiThread. afterReplaced does not depend on auto and reads SMALL_ICON when it builds the
 * notice.
 */
package app.wordbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the update feed (Cfg.feed(), JSON {"version": "1.3", "url": "..."}) at most once a day and
 * offers a newer release; after the update is installed, tells the user it landed.
 */
final class UpdateCheck {
    private UpdateCheck() {}

    /** Status-bar icon of the notice; UpdateReceiver sets it. */
    static int SMALL_ICON = R.mipmap.ic_launcher;

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String CHANNEL = "updates";

    static void auto(Activity a) {
        SharedPreferences p = a.getSharedPreferences("update", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // With nothing stored, the default 0 lets any current time pass, so the first call checks.
        // A clock set backwards gives a negative difference, which also returns early until a full
        // day past the stored time.
        if (now - p.getLong("last", 0) < DAY) return;
        // The time is stored before the fetch, so a feed that fails or cannot be parsed is still
        // not asked again for a day.
        p.edit().putLong("last", now).apply();
        // This is read on the calling thread. An unknown package gives "", which makes
        // Integer.parseInt throw inside newer, so the worker's catch ends the check quietly.
        String have = version(a);
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(Cfg.feed()).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                String body;
                try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                    // The \A delimiter makes the whole stream a single token. An empty body yields
                    // "", which JSONObject rejects by throwing into the catch below.
                    body = s.useDelimiter("\\A").hasNext() ? s.next() : "";
                }
                JSONObject j = new JSONObject(body);
                String v = j.getString("version"), url = j.getString("url");
                // Only a strictly newer feed version reaches the UI thread. An equal or older
                // version ends the thread with no output.
                if (newer(v, have)) a.runOnUiThread(() -> offer(a, v, url));
            } catch (Exception e) {
                // An unreachable or unreadable feed is simply tried again tomorrow.
            }
        }, "update-check").start();
    }

    /** True when dotted version a is above b, comparing number by number. */
    private static boolean newer(String a, String b) {
        // Missing parts count as 0. For 1.3 against 1.3.0 the parts 1, 3 and 0 match, so it
        // returns false. For 1.10 against 1.9 it returns true, because 10 > 9 at the second part.
        // A part that is not a number throws NumberFormatException.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static void offer(Activity a, String v, String url) {
        // If the activity is closing by the time the fetch returns, the offer is skipped until the
        // next day's check.
        if (a.isFinishing()) return;
        new AlertDialog.Builder(a)
                .setTitle("Update available")
                .setMessage(a.getString(R.string.app_name) + " " + v + " is out.")
                .setPositiveButton("Download", (d, w) -> {
                    // The url comes straight from the feed and is opened with ACTION_VIEW. A
                    // device with no handler gets a long toast instead of a crash.
                    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException e) { Toast.makeText(a, R.string.no_browser, Toast.LENGTH_LONG).show(); }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Each call re-creates the channel and posts under the fixed id 1. A later notice therefore
     * replaces an earlier one instead of stacking.
     */
    static void afterReplaced(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        // Tapping the notice opens MainActivity. FLAG_IMMUTABLE is required for PendingIntents on
        // recent Android targets.
        PendingIntent open = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        nm.notify(1, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name) + " updated to version " + version(c))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    private static String version(Context c) {
        // Returns "" when the package manager cannot find the app's own package, so callers never
        // get null from here.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }
}
