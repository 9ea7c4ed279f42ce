package app.wordbook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Swish and Vipps. Swish is opened by link with the payee prefilled; a
 * Vipps-family wallet is opened with the number on the clipboard.
 */
final class Pay {
    static final String SWISH_PKG = "se.bankgirot.swish";
    /**
     * Order matters: openVipps uses the first package in this list that is installed.
     */
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {}

    /** True when the package is installed on this device. */
    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            return false; // a broken device is a missing feature, never a crash
        }
    }

    /**
     * Normalise to E.164 without the plus: 46XXXXXXXXX. This is what Swish wants.
     * Strips spaces, dashes and parens; accepts 07..., +46..., 0046..., and bare
     * digits. Returns "" when it is not 46 followed by 8 to 10 digits, so we never
     * link with a number Swish would reject.
     */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        // Only digits survive, so "+46 70-123 45 67" becomes "46701234567" and passes as 46
        // followed by 9 digits.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isDigit(c)) d.append(c);
        }
        String n = d.toString();
        // "0046701234567" drops its first two digits to "46701234567", and "0701234567" swaps its
        // leading 0 for 46 to give the same result; bare digits starting 46 are kept as they are.
        if (n.startsWith("0046")) n = n.substring(2);      // 0046xxxxxxxxx -> 46xxxxxxxxx
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // now expect 46 + 8..10 digits
        if (n.matches("46\\d{8,10}")) return n;
        return "";
    }

    /** True when the number is something Swish can actually take. */
    static boolean swishAvailable() {
        return !swishNumber(Cfg.swishRaw()).isEmpty();
    }

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /** The Swish number with a leading plus, for the Vipps clipboard. */
    static String vippsNumber(String raw) {
        String n = swishNumber(raw); // 46XXXXXXXXX
        if (n.isEmpty()) return "";
        return "+" + n;
    }

    /** Keep letters, digits and a little punctuation, at most 50 characters, so
     *  the message cannot add parameters to a link. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder out = new StringBuilder();
        // The loop ends once 50 characters are kept, and dropped characters do not count; trimming
        // afterwards can leave fewer than 50.
        for (int i = 0; i < m.length() && out.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) out.append(c);
        }
        return out.toString().trim();
    }

    /**
     * The https Swish link with the payee and, if any, the message prefilled.
     * Returns "" when there is no valid number.
     */
    static String swishUrl(String raw, String message) {
        String num = swishNumber(raw);
        if (num.isEmpty()) return "";
        String msg = cleanMessage(message);
        StringBuilder u = new StringBuilder("https://app.swish.nu/1/p/sw/?sw=").append(num);
        // Uri.encode percent-encodes spaces and punctuation so the message stays a single query
        // value.
        if (!msg.isEmpty()) u.append("&msg=").append(Uri.encode(msg));
        return u.toString();
    }

    /**
     * The swish:// link with a JSON payload: payee and message are not editable.
     * Returns "" without a number.
     */
    static String swishDataUrl(String raw, String message) {
        String num = swishNumber(raw);
        if (num.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Minimal JSON, hand-built so no JSON lib is needed on-device.
        StringBuilder j = new StringBuilder("{\"version\":1,\"payee\":{\"value\":\"")
                .append(num).append("\",\"editable\":false}");
        // cleanMessage already excludes backslashes and quotes; removing them again keeps the
        // hand-built JSON string closed.
        if (!msg.isEmpty()) j.append(",\"message\":{\"value\":\"")
                .append(msg.replace("\\", "").replace("\"", "")).append("\",\"editable\":false}");
        j.append("}");
        // The whole JSON object is percent-encoded into the single data parameter.
        return "swish://payment?data=" + Uri.encode(j.toString());
    }

    /** Results of openSwish and openVipps. */
    static final int OK = 0;
    static final int NO_WALLET = 1;
    static final int NO_NUMBER = 2;

    static int openSwish(Activity a, String message) {
        String u = swishUrl(Cfg.swishRaw(), message);
        if (u.isEmpty()) return NO_NUMBER;
        // The number is checked before the install, so a bad number is reported even when Swish is
        // missing.
        if (!installed(a, SWISH_PKG)) return NO_WALLET;
        // Try the https link first, then the swish:// form.
        String[] tries = new String[]{ u, swishDataUrl(Cfg.swishRaw(), message) };
        for (String t : tries) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(t))
                        .setPackage(SWISH_PKG));
                return OK;
            } catch (ActivityNotFoundException | SecurityException e) {
                // try the next form, then give up gracefully
            }
        }
        // Both forms failing to launch is reported as NO_NUMBER.
        return NO_NUMBER;
    }

    /**
     * Open the first installed Vipps-family wallet with the maker's number on
     * the clipboard, marked sensitive where the OS allows. Returns OK,
     * NO_WALLET, or NO_NUMBER also when the wallet cannot be launched.
     */
    static int openVipps(Activity a) {
        String num = vippsNumber(Cfg.vippsRaw());
        if (num.isEmpty()) return NO_NUMBER;
        String pkg = null;
        for (String p : VIPPS_PKGS) {
            if (installed(a, p)) {
                pkg = p;
                break;
            }
        }
        if (pkg == null) return NO_WALLET;
        // Launch the detected wallet through its own launcher intent.
        Intent li = a.getPackageManager().getLaunchIntentForPackage(pkg);
        // A wallet without a launcher entry returns before the clipboard is touched.
        if (li == null) return NO_NUMBER;
        // Put the number on the clipboard and mark it sensitive.
        copySensitive(a, num);
        try {
            a.startActivity(li);
            return OK;
        } catch (ActivityNotFoundException | SecurityException e) {
            return NO_NUMBER;
        }
    }

    /** Copy text to the clipboard, marked sensitive on Android 13 and later.
     *  Older Android still gets the clip, just unmarked. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        // The clip gets an empty label; only its text matters here.
        ClipData clip = ClipData.newPlainText("", text);
        // API 33 is Android 13, where EXTRA_IS_SENSITIVE asks the system to hide the clip's
        // content in clipboard previews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle b = new PersistableBundle();
            b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(b);
        }
        cm.setPrimaryClip(clip);
    }
}
