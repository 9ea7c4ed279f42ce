// The host's part, not the app's: runs the real MainActivity under Robolectric, which stands in for
// the device, the WebView and the user. Typed commands (arguments, else stdin lines) stand for what
// the page's script and the user do; it prints what the app shows. Commands are listed in README.md.
package app.wordbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Written as a JUnit test so that Robolectric's runner builds the Android environment before any
 * command runs. main executes only the run method.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Registered as an available language so speech succeeds. The "voice" command adds it again or
     * clears it.
     */
    static final Locale SWEDISH = new Locale("sv", "SE");
    /**
     * The dialog buttons in the order that press and report scan them.
     */
    static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the commands travel in a property.
        System.setProperty("wordbook.args", String.join("\n", args));
        // Running through JUnitCore gives the single test method Robolectric's sandbox.
        Result r = new JUnitCore().run(Request.method(Launcher.class, "run"));
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        // Any failure's trace is printed, and the process exits with 1 on failure or 0 otherwise.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> ctl;
    private Application app;
    /**
     * The last printed value for each watched item, used by changed to print only differences. It
     * is cleared on every launch.
     */
    private final Map<String, String> seen = new HashMap<>();
    /**
     * Counts of toasts and notifications already reported, so report prints only the new ones.
     */
    private int toasts, notes;
    /**
     * The dialog seen at the last report. press clicks its buttons, and report does not print it
     * twice.
     */
    private AlertDialog dialog;
    /**
     * The speech engine whose init callback has already been fired.
     */
    private TextToSpeech voice;
    /**
     * The WebView and loaded URL as of the previous settle. They let settle push a history entry
     * only when a new page has loaded.
     */
    private WebView shown;
    private String loaded;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowTextToSpeech.addLanguageAvailability(SWEDISH);
        String given = System.getProperty("wordbook.args", "");
        // Commands passed as arguments take priority. With none, lines are read from standard
        // input until it ends.
        BufferedReader in = new BufferedReader(given.isEmpty() ? new InputStreamReader(System.in) : new StringReader(given));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits once, so the command is the first word and everything after it, spaces
            // included, becomes rest.
            String[] w = line.trim().split(" ", 2);
            try {
                command(w[0], w.length > 1 ? w[1] : "");
                // Each command is followed by settling and reporting. An exception prints as an
                // error line and the loop goes on with the next command.
                settle();
                report();
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
        }
    }

    private void command(String c, String rest) throws Exception {
        // Splits rest once more. For "js say Hej 1.0 7", w[0] is "say" and text is "Hej 1.0 7";
        // for "launch send hi", w[0] is "send" and text is "hi".
        String[] w = rest.split(" ", 2);
        String text = w.length > 1 ? w[1] : "";
        switch (c) {
            case "feed": System.setProperty("wordbook.feed", rest); break;
            case "voice":
                if (rest.equals("on")) ShadowTextToSpeech.addLanguageAvailability(SWEDISH);
                else ShadowTextToSpeech.reset();
                break;
            // "browser off" turns on Robolectric's activity check, so starting an intent nothing
            // handles throws ActivityNotFoundException.
            case "browser": shadowOf(app).checkActivities(rest.equals("off")); break;
            case "install": install(rest, true); break;
            case "clip": app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", rest)); break;
            case "launch":
                // The previous activity is taken through pause, stop and destroy before a new one
                // is built.
                if (ctl != null) ctl.pause().stop().destroy();
                // A bare "launch" starts the app like the launcher. Anything else builds a
                // shared-text intent from the sub-word and its text.
                Intent start = rest.isEmpty()
                        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : shared(w[0], text);
                if (w[0].equals("process")) System.out.println("  menu: " + menuLabel(Intent.ACTION_PROCESS_TEXT));
                // Cleared so every watched value is printed again for the new activity.
                seen.clear();
                // setPackage pins the start intent to this app. setup runs create, start and
                // resume.
                ctl = Robolectric.buildActivity(MainActivity.class, start.setPackage(app.getPackageName())).setup();
                break;
            case "share-in": ctl.newIntent(shared(w[0], text)); break;
            case "get":
                // rest is a path appended to the app's host, as in "get /index.html". A null
                // response, as for a refused host, throws here and is printed as an error.
                WebResourceResponse r = client().shouldInterceptRequest(web(), req("https://" + MainActivity.HOST + rest));
                // Any status below 200 is printed as 200.
                System.out.println("  " + Math.max(200, r.getStatusCode()) + " " + r.getMimeType() + ", "
                        + r.getData().readAllBytes().length + " bytes");
                break;
            case "js": js(w[0], text); break;
            case "open":
                // When the client does not take over the URL, it is loaded into the WebView as the
                // page would load it.
                if (!client().shouldOverrideUrlLoading(web(), req(rest))) web().loadUrl(rest);
                break;
            case "back": ctl.get().onBackPressed(); break;
            // "page" is forgotten so the URL is printed again after the activity is rebuilt.
            case "recreate": ctl.recreate(); seen.remove("page"); break;
            case "press":
                // Clicks the button whose text matches exactly. Nothing happens with no dialog or
                // no match.
                for (int b : BUTTONS)
                    if (dialog != null && rest.equals(dialog.getButton(b).getText().toString()))
                        dialog.getButton(b).performClick();
                break;
            // Sends a broadcast with the given action, limited to this app's package.
            case "receive": app.sendBroadcast(new Intent(rest).setPackage(app.getPackageName())); break;
            default: System.out.println("  unknown command");
        }
    }

    /** A text shared in: "send" or "process". */
    static Intent shared(String how, String text) {
        // "process" fills EXTRA_PROCESS_TEXT. Any other word gives ACTION_SEND with EXTRA_TEXT.
        return how.equals("process")
                ? new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** The label the system menu shows for the app's filter of this action, read from the packaged manifest
     *  (Robolectric's package manager drops filter labels). */
    static String menuLabel(String action) {
        // Reads target/wordbook.apk relative to the working directory, so the app must be packaged
        // first. The label of the first activity filter with the action is returned, or null when
        // none has it.
        PackageParser.Package p = ShadowPackageParser.callParsePackage(Paths.get("target/wordbook.apk"));
        for (PackageParser.Activity a : p.activities)
            for (PackageParser.ActivityIntentInfo i : a.intents)
                if (i.hasAction(action)) return RuntimeEnvironment.getApplication().getString(i.labelRes);
        return null;
    }

    /** Installs a package on the stand-in device, with a launcher entry when asked. */
    static void install(String pkg, boolean launcher) {
        // The package info carries only a name, which is enough for the package manager to report
        // it as installed.
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(p);
        // Without a launcher entry the package exists but has no MAIN/LAUNCHER activity to
        // resolve.
        if (!launcher) return;
        // The activity name is the package followed by ".Main".
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    /** Calls a NativeApp method as the page would: the last words fill the number and boolean parameters. */
    private void js(String name, String args) throws Exception {
        // The object the activity registered with the WebView under the name "NativeApp".
        Object bridge = shadowOf(web()).getJavascriptInterface("NativeApp");
        Method m = method(bridge, name);
        Class<?>[] t = m.getParameterTypes();
        Object[] v = new Object[t.length];
        String left = args;
        // Parameters are filled from the last to the first. A number or boolean takes the last
        // space-separated word, and a String takes everything still left. For say(String, double,
        // int) and "Hej 1.0 7", the int gets 7, the double 1.0 and the String "Hej".
        for (int i = t.length - 1; i >= 0; i--) {
            if (t[i] == String.class) { v[i] = left; continue; }
            int cut = left.lastIndexOf(' ');
            String word = left.substring(cut + 1);
            left = cut < 0 ? "" : left.substring(0, cut);
            // parseBoolean gives false for any word but "true" in any case. int parameters use
            // parseInt, and any other non-String type uses parseDouble.
            v[i] = t[i] == boolean.class ? (Object) Boolean.parseBoolean(word)
                    : t[i] == int.class ? (Object) Integer.parseInt(word) : (Object) Double.parseDouble(word);
        }
        Object out = m.invoke(bridge, v);
        // Non-void results are printed in quotes, so an empty string shows as "".
        if (m.getReturnType() != void.class) System.out.println("  returns \"" + out + "\"");
    }

    private static Method method(Object bridge, String name) throws NoSuchMethodException {
        // Returns the first declared method with the name, without telling overloads apart.
        // setAccessible lets it call methods that are not public.
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); return m; }
        throw new NoSuchMethodException("NativeApp has no " + name);
    }

    /** Calls a NativeApp method with the given arguments. */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        // The same method lookup as js, but with Java arguments. The tests use it to call the
        // bridge directly.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("NativeApp");
        return method(bridge, name).invoke(bridge, args);
    }

    /** Lets background work, the speech engine and the main thread's queue run to rest. */
    private void settle() throws Exception {
        // Three rounds, because each kind of work can queue more for the others. A finished fetch
        // posts an offer to the main thread, and an engine's init lets queued speech run.
        for (int k = 0; k < 3; k++) {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().equals("update-check")) t.join(15000);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Fires init once per new engine and always reports SUCCESS. A missing voice comes
            // from language availability, not from init failing.
            if (tts != null && tts != voice) {
                voice = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Runs everything queued on the main looper, including dialogs and toasts posted by
            // the steps above.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A real WebView adds each page it loads to its history; Robolectric's needs telling.
        String url = ctl == null ? null : shadowOf(web()).getLastLoadedUrl();
        // For the same WebView, a URL is pushed only when it changed since the last settle. For a
        // new WebView after a launch or recreation, it is pushed only if the private history list
        // is still empty, so restored history is not doubled.
        if (url != null && (web() == shown ? !url.equals(loaded) : ((List<?>) field("history").get(shadowOf(web()))).isEmpty()))
            shadowOf(web()).pushEntryToHistory(url);
        shown = ctl == null ? null : web();
        loaded = url;
    }

    /** Prints what changed on screen since the last command. */
    private void report() throws Exception {
        // Activity-bound items are watched only once something has been launched.
        if (ctl != null) {
            MainActivity a = ctl.get();
            changed("page", Objects.toString(web().getUrl()));
            String js = shadowOf(web()).getLastEvaluatedJavascript();
            if (js != null) System.out.println("  javascript: " + js);
            // Clearing the private last-script field means the next report shows only script run
            // by the following command.
            field("lastEvaluatedJavascript").set(shadowOf(web()), null);
            changed("keep screen on", String.valueOf(
                    (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
            changed("finished", String.valueOf(a.isFinishing()));
        }
        // Prints only when the toast count grew. If several toasts appeared, only the latest text
        // is shown.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        // Drains Robolectric's queue of started activities, so each start is printed once.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("  started: " + describe(i));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is printed only when it is new and showing. Only visible buttons are listed.
        if (d != null && d != dialog && d.isShowing()) {
            System.out.println("  dialog: " + shadowOf(d).getTitle() + "\n    " + String.valueOf(shadowOf(d).getMessage()).replace("\n", "\n    "));
            for (int b : BUTTONS)
                if (d.getButton(b).getVisibility() == View.VISIBLE)
                    System.out.println("    [" + d.getButton(b).getText() + "]");
        }
        dialog = d;
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Prints notifications posted since the last report. Math.min keeps the start index inside
        // the list if it has shrunk.
        for (Notification no : all.subList(Math.min(notes, all.size()), all.size()))
            System.out.println("  notification: " + no.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", icon " + app.getResources().getResourceEntryName(no.getSmallIcon().getResId())
                    + ", opens " + shadowOf(no.contentIntent).getSavedIntent().getComponent().getShortClassName());
        notes = all.size();
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        // The clipboard's first item is printed only when its text changes.
        if (clip != null) changed("clipboard", String.valueOf(clip.getItemAt(0).getText()));
    }

    private void changed(String what, String now) {
        // put returns the previous value, which is null on first sight, so a first value always
        // prints.
        if (!now.equals(seen.put(what, now))) System.out.println("  " + what + ": " + now);
    }

    static String describe(Intent i) {
        // A chooser is described through the intent it wraps. This getParcelableExtra overload
        // needs API 33 or later.
        if (Intent.ACTION_CHOOSER.equals(i.getAction()))
            return "chooser around " + describe(i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class));
        // Builds text like android.intent.action.SEND type text/plain text "hej", the form the
        // tests compare against.
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) s.append(' ').append(i.getData());
        if (i.getType() != null) s.append(" type ").append(i.getType());
        if (i.getPackage() != null) s.append(" in ").append(i.getPackage());
        if (i.getComponent() != null) s.append(" to ").append(i.getComponent().flattenToShortString());
        if (i.hasExtra(Intent.EXTRA_TEXT)) s.append(" text \"").append(i.getStringExtra(Intent.EXTRA_TEXT)).append('"');
        return s.toString();
    }

    /** A private field of Robolectric's WebView. */
    private static java.lang.reflect.Field field(String name) throws NoSuchFieldException {
        // Reads Robolectric's private WebView shadow state by reflection. A renamed field surfaces
        // as NoSuchFieldException.
        java.lang.reflect.Field f = org.robolectric.shadows.ShadowWebView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private WebView web() {
        // Commands that need the page fail with this message before any launch.
        if (ctl == null) throw new IllegalStateException("launch first");
        return web(ctl.get());
    }

    static WebView web(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Expects the WebView to be the first child of the content view's first child. Any other
        // layout makes this cast fail.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    /** A main-frame request for the URL, as the WebView would pass it. */
    static WebResourceRequest req(String url) {
        // A fixed main-frame GET with a user gesture, no redirect and empty headers. Only the URL
        // varies.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
