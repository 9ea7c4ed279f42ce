package app.wordbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/**
 * The about dialog: name, version, tagline and contact, with Swish and Vipps buttons for support
 * when Pay has a number for them.
 */
final class About {
    private About() {}

    static void show(Activity a, String icon, String name, String version, String tagline) {
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(icon + " " + name)
                .setMessage("Version " + version + "\n\n" + tagline + "\n\n"
                        + a.getString(R.string.contact_email))
                .setNegativeButton("Close", null);
        if (Pay.swishAvailable())
            b.setPositiveButton("Swish", (d, w) -> tell(a, Pay.openSwish(a, name)));
        if (Pay.vippsAvailable())
            b.setNeutralButton("Vipps", (d, w) -> tell(a, Pay.openVipps(a)));
        b.show();
    }

    /** NO_WALLET and NO_NUMBER get a short toast; OK needs no word. */
    private static void tell(Activity a, int result) {
        if (result == Pay.NO_WALLET)
            Toast.makeText(a, "The wallet app is not installed.", Toast.LENGTH_SHORT).show();
        else if (result == Pay.NO_NUMBER)
            Toast.makeText(a, "The wallet could not be opened.", Toast.LENGTH_SHORT).show();
    }
}
