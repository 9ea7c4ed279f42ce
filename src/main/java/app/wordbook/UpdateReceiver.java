/*
 * Reacts only to the MY_PACKAGE_REPLACED broadcast: it sets UpdateCheck.SMALL_ICON to the
 * status-bar note icon, then calls UpdateCheck.afterReplaced; a null or any other intent is
 * ignored.
 */
package app.wordbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the user the update landed, right after it lands: the system sends
 * MY_PACKAGE_REPLACED once the new version of this app is installed.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if (i == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) return;
        UpdateCheck.SMALL_ICON = R.drawable.ic_note;
        UpdateCheck.afterReplaced(c);
    }
}
