package did.chicapps.harrystyles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in the order they arrive, until unregisterAll. */
class LocalBroadcasts extends BroadcastReceiver {
    /**
     * Static, so unregisterAll reaches every recorder made since the last call, whichever test
     * made it.
     */
    private static final List<LocalBroadcasts> registered = new ArrayList<>();
    final List<Intent> received = new ArrayList<>();
    private final LocalBroadcastManager manager;

    LocalBroadcasts(Context context, String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents without categories match either way; this lets those that carry the default
        // category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(this, filter);
        registered.add(this);
    }

    /** LocalBroadcastManager outlives a test: each test ends by unregistering its recorders. */
    static void unregisterAll() {
        for (LocalBroadcasts broadcasts : registered) {
            broadcasts.manager.unregisterReceiver(broadcasts);
        }
        registered.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Delivers what is queued on the main looper, then returns the actions received so far, their last part only. */
    List<String> actions() {
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so nothing
        // reaches received until it is idled.
        ShadowLooper.idleMainLooper();
        final List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the part after the last dot, so "a.b.PLAYLIST_SAVED" gives "PLAYLIST_SAVED";
            // an action without a dot stays whole.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** The last intent received with an action ending in the given name, waiting up to 5 s for work on other threads. */
    Intent last(String name) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give about 5 s; the newest match is checked first, so a
        // repeated action returns its latest intent.
        for (int wait = 0; wait < 500; wait++) {
            ShadowLooper.idleMainLooper();
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().endsWith("." + name)) {
                    return received.get(i);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + actions());
    }
}
