/*
 * Tests MainActivity under Robolectric: asset serving and link handling through its WebViewClient,
 * the static helpers mimeOf, textFrom and usableRate, and the NativeApp bridge methods called
 * through Launcher.call. The field initialisers give each test a fresh activity, its WebView and
 * its client. Tests that need a launch intent, recreation or a second activity build their own.
 * Speech init, the main looper and page history are driven by hand, so each test calls them in the
 * order the app would meet them.
 */
package app.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Field initialisers run for every test, so each test starts with an activity already through
     * create, start and resume.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity a = Robolectric.setupActivity(MainActivity.class);
    private final WebView web = Launcher.web(a);
    private final WebViewClient pages = shadowOf(web).getWebViewClient();

    /**
     * Asks the app's own client for a path under its host, as the WebView would for a page
     * resource.
     */
    private WebResourceResponse get(String path) {
        return pages.shouldInterceptRequest(web, Launcher.req("https://" + MainActivity.HOST + path));
    }

    @Test
    public void opensStartPageServedFromAssetsElseAnEmpty404() throws Exception {
        // The start page is loaded as soon as the activity is created.
        assertEquals(MainActivity.START, shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(get("/").getData().readAllBytes(), "UTF-8").contains("NativeApp.sharedText()"));
        assertEquals("text/html", get("/index.html").getMimeType());
        // A missing file and paths containing ".." all get a 404 with an empty body. The
        // "/a..b.html" case shows that ".." is refused anywhere in the path, not only as a whole
        // segment.
        for (String bad : new String[] {"/missing.js", "/../index.html", "/a..b.html"}) {
            assertEquals(bad, 404, get(bad).getStatusCode());
            assertEquals(0, get(bad).getData().readAllBytes().length);
        }
        // Requests for other hosts return null, leaving them to the WebView's normal loading.
        assertNull(pages.shouldInterceptRequest(web, Launcher.req("https://example.org/index.html")));
    }

    @Test
    public void mimeOfGoesBySuffix() {
        assertEquals("text/javascript", MainActivity.mimeOf("app.js"));
        assertEquals("application/json", MainActivity.mimeOf("m.webmanifest"));
        // A name with no dot falls back to octet-stream, so a suffix counts only after a dot.
        assertEquals("application/octet-stream", MainActivity.mimeOf("html"));
    }

    @Test
    public void sharedTextReachesThePageOnceAtLaunchAndIntoTheRunningApp() throws Exception {
        // The label comes from the packaged app's manifest, so this test needs the app built
        // first.
        assertEquals("Look up in Wordbook", Launcher.menuLabel(Intent.ACTION_PROCESS_TEXT));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Launcher.shared("send", "  Hej  ")).setup();
        // Shared text arrives trimmed and is handed out once. The second call returns "".
        assertEquals("Hej", Launcher.call(c.get(), "sharedText"));
        assertEquals("", Launcher.call(c.get(), "sharedText"));
        // A new intent while running notifies the page through the script checked below. The
        // following intent carries no text and leaves the waiting text alone.
        c.newIntent(new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "ord"));
        c.newIntent(new Intent(Intent.ACTION_VIEW)); // carries no text, so "ord" keeps waiting
        assertEquals("window.wordbookShared && window.wordbookShared()",
                shadowOf(Launcher.web(c.get())).getLastEvaluatedJavascript());
        assertEquals("ord", Launcher.call(c.get(), "sharedText"));
    }

    @Test
    public void textFromTrimsBeforeTheCapAndIgnoresOtherIntents() {
        // null, a non-share action, and a share with no text all give "".
        assertEquals("", MainActivity.textFrom(null));
        assertEquals("", MainActivity.textFrom(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "x")));
        assertEquals("", MainActivity.textFrom(new Intent(Intent.ACTION_SEND)));
        // t is 20000 characters: one "x", 19997 spaces and "ab". The input has two leading spaces
        // and a trailing "c". Trimming first leaves t followed by "c", and the cap then drops the
        // "c". Capping first would keep the two spaces and cut off "ab".
        String t = "x" + " ".repeat(19997) + "ab";
        assertEquals(t, MainActivity.textFrom(Launcher.shared("send", "  " + t + "c")));
    }

    @Test
    public void pasteGivesTheFirstClipOrNothing() throws Exception {
        // An empty clipboard gives "".
        assertEquals("", Launcher.call(a, "paste"));
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "kopia"));
        assertEquals("kopia", Launcher.call(a, "paste"));
    }

    @Test
    public void shareOpensAChooserAroundPlainText() throws Exception {
        // Empty text starts no chooser.
        Launcher.call(a, "share", "");
        assertNull(shadowOf(app).getNextStartedActivity());
        Launcher.call(a, "share", "hej");
        assertEquals("chooser around android.intent.action.SEND type text/plain text \"hej\"",
                Launcher.describe(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void sayReadsSwedishAndTellsThePageHowItEnded() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sv", "SE"));
        // Speaks "Hej" at rate 1.5 with id 7. The id comes back in the page callback once speech
        // ends.
        Launcher.call(a, "say", "Hej", 1.5, 7);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric never calls init by itself, so the test fires SUCCESS and then runs the
        // looper.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hej", shadowOf(tts).getLastSpokenText());
        assertEquals("window.wordbookSpoken && window.wordbookSpoken(7,true)", shadowOf(web).getLastEvaluatedJavascript());
        // With no language available any more, the next call shows a toast and reports false for
        // id 8.
        ShadowTextToSpeech.reset(); // no Swedish voice any more
        Launcher.call(a, "say", "Hej", 1.0, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Swedish voice is installed.", ShadowToast.getTextOfLatestToast());
        assertEquals("window.wordbookSpoken && window.wordbookSpoken(8,false)", shadowOf(web).getLastEvaluatedJavascript());
        // The second activity's engine fails init. A later call then reports false for its id
        // straight away.
        MainActivity b = Robolectric.setupActivity(MainActivity.class);
        Launcher.call(b, "say", "Hej", 1.0, 9);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        Launcher.call(b, "say", "Hej", 1.0, 10);
        assertEquals("window.wordbookSpoken && window.wordbookSpoken(10,false)", shadowOf(Launcher.web(b)).getLastEvaluatedJavascript());
    }

    @Test
    public void usableRateKeepsTheRangeElseDefaults() {
        // Both ends, 0.3 and 2.0, are kept. Values just outside the range and NaN fall back to
        // 0.9.
        assertEquals(0.3f, MainActivity.usableRate(0.3), 0);
        assertEquals(2.0f, MainActivity.usableRate(2.0), 0);
        for (double r : new double[] {2.01, 0.29, Double.NaN}) assertEquals(0.9f, MainActivity.usableRate(r), 0);
    }

    @Test
    public void keepAwakeSetsAndClearsTheWindowFlag() throws Exception {
        // true sets FLAG_KEEP_SCREEN_ON on the window and false clears it, leaving other flags
        // alone.
        Launcher.call(a, "keepAwake", true);
        assertEquals(FLAG, a.getWindow().getAttributes().flags & FLAG);
        Launcher.call(a, "keepAwake", false);
        assertEquals(0, a.getWindow().getAttributes().flags & FLAG);
    }

    private static final int FLAG = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @Test
    public void outsideLinksOpenTheBrowserAndOtherSchemesNothing() {
        // The app's own host stays in the WebView. An outside http link is handed to a browser
        // with its URL as data.
        assertFalse(pages.shouldOverrideUrlLoading(web, Launcher.req("https://" + MainActivity.HOST + "/b.html")));
        assertTrue(pages.shouldOverrideUrlLoading(web, Launcher.req("http://example.org/")));
        assertEquals("http://example.org/", shadowOf(app).getNextStartedActivity().getDataString());
        // A mailto link is consumed but starts nothing.
        assertTrue(pages.shouldOverrideUrlLoading(web, Launcher.req("mailto:a@example.org")));
        assertNull(shadowOf(app).getNextStartedActivity());
        // With activity checking on and no browser, the link is still consumed and a toast
        // explains why.
        shadowOf(app).checkActivities(true); // no browser installed
        assertTrue(pages.shouldOverrideUrlLoading(web, Launcher.req("https://example.org/")));
        assertEquals("No browser to open the link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksHistoryThatSurvivesRecreation() {
        // History is pushed by hand, since Robolectric's WebView records none by itself.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Launcher.web(c.get())).pushEntryToHistory(MainActivity.START);
        shadowOf(Launcher.web(c.get())).pushEntryToHistory("https://" + MainActivity.HOST + "/b.html");
        // The history survives recreation. The first back goes to START without finishing, and the
        // second back, with no history left, finishes.
        c.recreate().get().onBackPressed();
        assertEquals(MainActivity.START, Launcher.web(c.get()).getUrl());
        assertFalse(c.get().isFinishing());
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }
}
