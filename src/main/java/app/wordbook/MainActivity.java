/*
 * Hosts a single WebView page whose files are served from the app's bundled assets, and gives that
 * page a JavaScript bridge for shared text, clipboard, share sheet, speech, screen-awake and an
 * about dialog. Text shared in through process-text or send intents waits in `shared` until the
 * page pulls it with sharedText(). One TextToSpeech engine is created on first use, and requests
 * made while it starts are held in `waiting`. Speech results go back to the page through
 * window.wordbookSpoken with the id it passed. Outside http and https links open in the browser,
 * and any other navigation off the app host is swallowed.
 */
package app.wordbook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * shouldInterceptRequest and shouldOverrideUrlLoading both match against this host, so it
     * decides which URLs come from assets and stay inside the WebView; START must stay on it.
     */
    static final String HOST = "appassets.androidplatform.net";
    static final String START = "https://" + HOST + "/index.html";
    /** Cap on incoming and outgoing text. */
    private static final int MAX_TEXT = 20000;
    /** Longest text the page may have read out in one call. */
    private static final int MAX_CHUNK = 400;

    private WebView web;
    private TextToSpeech voice;
    /**
     * Read and written only on the UI thread; false both while the engine is starting and after it
     * failed to start.
     */
    private boolean voiceReady;
    private boolean voiceFailed;
    /**
     * Volatile because the UI thread writes it in onCreate and onNewIntent, while the bridge reads
     * and clears it on the WebView's JavaScript thread.
     */
    private volatile String shared = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#14324A"));
        web = new WebView(this);
        root.addView(web);
        setContentView(root);

        // JavaScript and DOM storage are needed by the page itself; file and content access are
        // off because every file arrives through asset() interception instead.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        web.addJavascriptInterface(new Bridge(), "NativeApp");
        web.setWebViewClient(new Pages());

        // The WebView would draw under the status bar and the keyboard. Pad the
        // root instead of the WebView so everything stays inside the safe area.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // The union covers bars, cutouts and the keyboard, and returning CONSUMED keeps the
            // WebView child from applying the same insets a second time.
            Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Take shared text only on a fresh start; a restored page keeps its own
        // state, and a fresh start loads the start page.
        if (saved == null) shared = textFrom(getIntent());
        // restoreState returns null when the bundle holds no usable history, so both a fresh start
        // and a failed restore fall through to loading START.
        if (saved == null || web.restoreState(saved) == null) web.loadUrl(START);
    }

    /** Pull the text out of a text-selection or share intent, "" otherwise. */
    static String textFrom(Intent i) {
        if (i == null) return "";
        CharSequence t = null;
        // Only these two actions carry text; any other action leaves t null and yields "".
        if (Intent.ACTION_PROCESS_TEXT.equals(i.getAction()))
            t = i.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        else if (Intent.ACTION_SEND.equals(i.getAction()))
            t = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Trimming happens before the cap, so leading blanks do not use up the 20000 characters; a
        // 25000-character share keeps its first 20000.
        return t == null ? "" : shorten(t.toString().trim());
    }

    /** One cap for everything that becomes text: shares, clipboard, share-out. */
    private static String shorten(String s) {
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        String text = textFrom(i);
        // An intent without text must not overwrite text that is still waiting for the page.
        if (text.isEmpty()) return;
        shared = text;
        // The guard avoids a script error if the page has not defined the hook; the page is then
        // expected to fetch the text with sharedText().
        web.evaluateJavascript("window.wordbookShared && window.wordbookShared()", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate so web history survives recreation.
        web.saveState(out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so on each return to the foreground as well as at launch.
        UpdateCheck.auto(this);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (voice != null) voice.shutdown();
        web.destroy();
        super.onDestroy();
    }

    /**
     * Holds at most one request; a newer one replaces an older one that has not yet played.
     */
    private Runnable waiting; // a sentence held until the engine starts

    /** Speak text aloud. Call on the UI thread only.
     *  `id` is sent back so JS can tell which utterance ended; 0 sends nothing. */
    void speak(String text, float rate, int id) {
        Runnable go = () -> say(text, rate, id);
        if (voice == null) {
            waiting = go;
            // The init callback may arrive off the UI thread, so it hops back before touching
            // fields. On success the progress listener is attached before the held request runs.
            // On failure the toast and callback use the id of the call that created the engine.
            voice = new TextToSpeech(getApplicationContext(), st -> runOnUiThread(() -> {
                voiceReady = st == TextToSpeech.SUCCESS;
                voiceFailed = !voiceReady;
                if (voiceReady) voice.setOnUtteranceProgressListener(new Spoken());
                if (voiceReady && waiting != null) waiting.run();
                else if (!voiceReady) noVoice(id);
                waiting = null;
            }));
        } else if (voiceReady) {
            go.run();
        } else if (voiceFailed) {
            noVoice(id);
        } else {
            waiting = go; // still starting, queue instead of losing it
        }
    }

    private void say(String text, float rate, int id) {
        // The text is Swedish.
        int r = voice.setLanguage(new Locale("sv", "SE"));
        if (r < 0) { noVoice(id); return; }
        voice.setSpeechRate(rate);
        // FLUSH: a new utterance replaces whatever is still playing.
        int ok = voice.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(id));
        if (ok != TextToSpeech.SUCCESS) tellPage(id, false);
    }

    private void noVoice(int id) {
        Toast.makeText(this, R.string.no_voice, Toast.LENGTH_LONG).show();
        tellPage(id, false);
    }

    private void tellPage(int id, boolean ended) {
        // Only positive ids are reported, and the UI-thread hop is needed because Spoken callbacks
        // come from the speech engine's thread. For example, id 7 finishing runs
        // wordbookSpoken(7,true).
        if (id > 0)
            runOnUiThread(() -> web.evaluateJavascript("window.wordbookSpoken && window.wordbookSpoken("
                    + id + "," + ended + ")", null));
    }

    private class Spoken extends UtteranceProgressListener {
        @Override public void onStart(String utteranceId) {}
        /**
         * parseInt relies on every utterance id having been built from an int in say().
         */
        @Override public void onDone(String utteranceId) { tellPage(Integer.parseInt(utteranceId), true); }
        @Override public void onError(String utteranceId) { tellPage(Integer.parseInt(utteranceId), false); }
        @Override public void onStop(String utteranceId, boolean interrupted) { onError(utteranceId); }
    }

    private class Pages extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // The app's own host is served from the bundled assets.
            return HOST.equals(req.getUrl().getHost()) ? asset(req.getUrl()) : null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // False keeps navigation within the app host inside the WebView.
            if (HOST.equals(u.getHost())) return false;
            // Any outside link opens in the browser, never inside the app.
            if ("https".equals(u.getScheme()) || "http".equals(u.getScheme())) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (ActivityNotFoundException e) { Toast.makeText(MainActivity.this, R.string.no_browser, Toast.LENGTH_LONG).show(); }
                return true;
            }
            // Returning true for every other scheme means the WebView loads nothing and nothing
            // else is opened.
            return true;
        }
    }

    /** Content type by file extension. */
    static String mimeOf(String path) {
        // Only the suffix counts, so "app.js" is text/javascript and any unlisted type is served
        // as raw bytes.
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json") || path.endsWith(".webmanifest")) return "application/json";
        if (path.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    /** Serve a file from the APK's assets; a missing file or a path with ".."
     *  is a 404. */
    WebResourceResponse asset(Uri url) {
        // Leading slashes are stripped so "/css/a.css" opens "css/a.css", and "/" becomes "" and
        // then index.html.
        String p = url.getPath() == null ? "" : url.getPath().replaceFirst("^/+", "");
        if (p.isEmpty()) p = "index.html";
        try {
            // Any ".." in the path is refused, including names that merely contain two dots, and a
            // missing asset makes open() throw, so both end in the empty 404 below.
            if (p.contains("..")) throw new IOException("not served");
            InputStream in = getAssets().open(p);
            return new WebResourceResponse(mimeOf(p), "utf-8", in);
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    /** Methods the page calls as window.NativeApp. */
    private class Bridge {

        @JavascriptInterface
        public void about() {
            // Bridge methods run off the UI thread, so showing the dialog is posted to it.
            runOnUiThread(() -> About.show(MainActivity.this, "\uD83D\uDCD6",
                    getString(R.string.app_name), ver(),
                    getString(R.string.about_tagline)));
        }

        /** Whatever another app shared with us, once. Called when a page asks. */
        @JavascriptInterface
        public String sharedText() {
            // Read-then-clear hands each shared text to the page once; a second call right after
            // gets "".
            String s = shared;
            shared = "";
            return s;
        }

        /** The first clipboard item as text, "" when there is none. */
        @JavascriptInterface
        public String paste() {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData cd = cm == null ? null : cm.getPrimaryClip();
            if (cd == null || cd.getItemCount() == 0) return "";
            // coerceToText also turns URI and intent clips into text; the result gets the same
            // length cap as shared text.
            CharSequence t = cd.getItemAt(0).coerceToText(MainActivity.this);
            return t == null ? "" : shorten(t.toString());
        }

        /** Hand text to another app through the share sheet. */
        @JavascriptInterface
        public void share(String text) {
            // Empty text opens no share sheet; a null chooser title leaves the system default.
            if (text == null || text.isEmpty()) return;
            final Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, shorten(text));
            runOnUiThread(() -> startActivity(Intent.createChooser(send, null)));
        }

        @JavascriptInterface
        public void speak(String text) {
            // Text longer than MAX_CHUNK is dropped with no callback, and this form always uses
            // rate 0.9 and id 0, so the page never hears back.
            if (text == null || text.length() > MAX_CHUNK) return;
            MainActivity.this.runOnUiThread(() -> MainActivity.this.speak(text, 0.9f, 0));
        }

        /** Speak text at a given speed, with an id the page gets told back. */
        @JavascriptInterface
        public void say(String text, double rate, int id) {
            if (text == null || text.length() > MAX_CHUNK) return;
            MainActivity.this.runOnUiThread(() -> MainActivity.this.speak(text, usableRate(rate), id));
        }

        @JavascriptInterface
        public void stopVoice() {
            MainActivity.this.runOnUiThread(() -> {
                // Clearing waiting first keeps a held request from starting after stop, including
                // one held while the engine is still starting.
                waiting = null;
                if (voice != null) voice.stop();
            });
        }

        /** Keep the screen on, or let it sleep again. */
        @JavascriptInterface
        public void keepAwake(boolean on) {
            MainActivity.this.runOnUiThread(() -> {
                // The flag is on the window, so it lasts until cleared or until the window goes
                // away.
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }

    /** Clamp a speed from the page to 0.3..2.0, else 0.9. NaN lands on the
     *  default too, since it fails the range test. */
    static float usableRate(double r) {
        // For example, 1.5 stays 1.5f, 3.0 becomes 0.9f, and both ends 0.3 and 2.0 are kept.
        return (r >= 0.3 && r <= 2.0) ? (float) r : 0.9f;
    }

    private String ver() {
        // versionName from the package manager; "" if the app's own package is not found.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return ""; }
    }
}
