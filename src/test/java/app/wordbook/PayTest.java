/*
 * Tests Pay's number and message clean-up, the payment links it builds, the results of openSwish
 * and openVipps, and the About dialog that calls them. Wallet apps are installed on Robolectric's
 * package manager with Launcher.install, with or without a launcher entry, and activity checking
 * is turned on to make links fail. The results are compared against Pay's OK, NO_WALLET and
 * NO_NUMBER codes.
 */
package app.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsVersionAndContactAndItsSwishButtonOpensSwish() throws Exception {
        // Installed without a launcher entry. The positive button checked below is the one About
        // adds when Pay.swishAvailable() holds.
        Launcher.install(Pay.SWISH_PKG, false);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        Launcher.call(a, "about");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The title is the icon and the app name joined by a space.
        assertEquals("\uD83D\uDCD6 Wordbook", shadowOf(d).getTitle().toString());
        String text = shadowOf(d).getMessage().toString();
        assertTrue(text, text.contains("Version 1.2") && text.contains("hello@wordbook.example.org"));
        // The positive button opens the payment link inside the installed wallet's package, with
        // the app name as the message.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605&msg=Wordbook", i.getDataString());
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        // With no second wallet installed, the neutral button's result is NO_WALLET, shown as a
        // toast.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The wallet app is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swishNumberTakesSwedishFormsAndRefusesTheRest() {
        // Accepts a number with a +46, 0046 or bare 46 prefix, with spaces, dashes and brackets
        // mixed in, and normalises each form to the same digits.
        for (String ok : new String[] {"+46 (70) 174-06 05", "0046701740605", "46701740605"})
            assertEquals(ok, "46701740605", Pay.swishNumber(ok));
        // null, a number too short, a number with another country prefix and a number too long all
        // give "".
        for (String bad : new String[] {null, "0701", "4512345678", "07017406051234"})
            assertEquals(bad, "", Pay.swishNumber(bad));
    }

    @Test
    public void cleanMessageKeepsSafeCharactersUpTo50() {
        assertEquals("", Pay.cleanMessage(null));
        // Trims the text and drops &, the double quote, the backslash, = and /, so "a=b/" becomes
        // "ab".
        assertEquals("Tack! ab", Pay.cleanMessage("  Tack!&\"\\ a=b/ "));
        // The & is removed before the 50-character cap, so fifty x's remain from the sixty.
        assertEquals("x".repeat(50), Pay.cleanMessage("&" + "x".repeat(60)));
    }

    @Test
    public void swishLinksCarryNumberAndEncodedMessage() {
        // A space in the message is encoded as %20.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605&msg=Tack%20dig", Pay.swishUrl("0701740605", "Tack dig"));
        // A message that cleans down to nothing leaves out the msg parameter altogether. An
        // invalid number gives "".
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605", Pay.swishUrl("0701740605", "&&"));
        assertEquals("", Pay.swishUrl("12", "Tack"));
        // The data link carries JSON with the payee and the message both marked not editable. The
        // quote is dropped from the message by the same cleaning.
        assertEquals("swish://payment?data=" + android.net.Uri.encode("{\"version\":1,\"payee\":{\"value\":\"46701740605\","
                + "\"editable\":false},\"message\":{\"value\":\"Tack\",\"editable\":false}}"), Pay.swishDataUrl("0701740605", "Tack\""));
        assertEquals("", Pay.swishDataUrl("12", "Tack"));
    }

    @Test
    public void openSwishNeedsTheAppAndALaunchableLink() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // No wallet package installed gives NO_WALLET. Once installed, it gives OK without needing
        // a launcher entry.
        assertEquals(Pay.NO_WALLET, Pay.openSwish(a, "x"));
        Launcher.install(Pay.SWISH_PKG, false);
        assertEquals(Pay.OK, Pay.openSwish(a, "x"));
        // With activity checking on and nothing to handle the links, the result is NO_NUMBER.
        shadowOf(app).checkActivities(true); // Swish takes neither link
        assertEquals(Pay.NO_NUMBER, Pay.openSwish(a, "x"));
    }

    @Test
    public void openVippsLaunchesTheFirstWalletWithTheNumberSensitiveOnTheClipboard() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // With no listed wallet installed, the result is NO_WALLET.
        assertEquals(Pay.NO_WALLET, Pay.openVipps(a));
        Launcher.install(Pay.VIPPS_PKGS[0], false);
        // An installed wallet with nothing launchable gives NO_NUMBER. Adding the second listed
        // wallet with a launcher entry does not help, because the first installed one is chosen.
        assertEquals(Pay.NO_NUMBER, Pay.openVipps(a));
        Launcher.install(Pay.VIPPS_PKGS[1], true);
        assertEquals(Pay.NO_NUMBER, Pay.openVipps(a)); // the first installed wallet wins
        Launcher.install(Pay.VIPPS_PKGS[0], true);
        // Once the first listed wallet is launchable, the result is OK and it is started.
        assertEquals(Pay.OK, Pay.openVipps(a));
        assertEquals(Pay.VIPPS_PKGS[0], shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        // Before the wallet starts, the normalised number with a leading + is placed on the
        // clipboard, flagged as sensitive.
        assertEquals("+46701740605", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    }
}
