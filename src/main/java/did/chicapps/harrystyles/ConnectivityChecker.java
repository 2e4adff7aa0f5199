package did.chicapps.harrystyles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps what the last connectivity change broadcast said. The network counts as available
 * until a broadcast says otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * Until the first broadcast arrives, isAvailable returns true.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
