/*
 * Keeps a timeout chosen by an integer network type from a copied map, where key 0 acts as the
 * fallback. The constructor reads the current type from a shared, lazily created monitor and
 * registers onNetworkChanged with it; without a context, type 0 is used. On a handled change, the
 * timer picks a new timeout, reports elapsed time, pending bytes and the timeout when any of them
 * is new, then resets its counters and the window.
 */
package yads;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;

public final class BackoffTimer implements lp, xl5 {
    public static final lo4 timeoutsWifi = nu2.a(
            4800000L,
            3100000L,
            2100000L,
            1500000L,
            800000L);

    public static final lo4 timeoutsEdge = nu2.a(
            1500000L,
            1000000L,
            730000L,
            440000L,
            170000L);

    public static final lo4 timeoutsThreeG = nu2.a(
            2200000L,
            1400000L,
            1100000L,
            910000L,
            620000L);

    public static final lo4 timeoutsFourG = nu2.a(
            3000000L,
            1900000L,
            1400000L,
            1000000L,
            660000L);

    public static final lo4 timeoutsFiveG = nu2.a(
            6000000L,
            4100000L,
            3200000L,
            1800000L,
            1000000L);

    public static final lo4 timeoutsHspa = nu2.a(
            2800000L,
            2400000L,
            1600000L,
            1100000L,
            950000L);

    public static BackoffTimer instance;

    public final jp_2 reporter;
    public final f85 window;
    public final n30 clock;
    public final qu2 timeoutsByType;
    public final boolean forceUpdate;

    public int currentNetwork;
    public long pendingBytes;
    public long startTime;
    public long lastElapsed;
    public long lastValue;
    public int eventCount;
    public long timeout;
    public long lastTimeout;

    /**
     * When forceUpdate is false, only changes that arrive while the current type is 0 are acted
     * on.
     */
    public BackoffTimer(Context context,
                        Map<Integer, Long> timeoutsByType,
                        int windowSize,
                        n30 clock,
                        boolean forceUpdate) {
        this.timeoutsByType = qu2.a(timeoutsByType);
        this.reporter = new jp_2();
        this.window = new f85(windowSize);
        this.clock = clock;
        this.forceUpdate = forceUpdate;
        if (context != null) {
            s54 networkMonitor;
            // Lazily creates the shared monitor instance.
            synchronized (s54.class) {
                if (s54.e == null) {
                    s54.e = new s54(context);
                }
                networkMonitor = s54.e;
            }
            // The current type is read before the listener is registered, so the starting timeout
            // matches it.
            this.currentNetwork = networkMonitor.a();
            this.timeout = timeoutFor(currentNetwork);
            networkMonitor.b(this::onNetworkChanged);
        } else {
            this.currentNetwork = 0;
            this.timeout = timeoutFor(0);
        }
    }

    /**
     * Looks up the exact type, then key 0, then falls back to 1_000_000. With the map {0:5000,
     * 4:3000}, type 4 gives 3000, type 2 gives 5000, and an empty map gives 1000000.
     */
    public final long timeoutFor(int currentNetwork) {
        Long timeout = (Long) timeoutsByType.get(currentNetwork);
        if (timeout == null) {
            timeout = (Long) timeoutsByType.get(0);
        }
        return timeout == null ? 1_000_000L : timeout;
    }

    /**
     * Synchronized on the instance. Types 1, 0 and 8 still update currentNetwork, so with
     * forceUpdate false, a switch from 0 to 1 stops every later change from being handled.
     */
    public final synchronized void onNetworkChanged(int newConnection) {
        if (currentNetwork == 0 || forceUpdate) {
            if (currentNetwork != newConnection) {
                currentNetwork = newConnection;
                // Network types 1, 0 and 8 keep the previous value.
                if (newConnection != 1
                        && newConnection != 0
                        && newConnection != 8) {
                    timeout = timeoutFor(newConnection);

                    long now = SystemClock.elapsedRealtime();
                    // Elapsed time is measured from lastElapsed only when eventCount is positive,
                    // and it is narrowed to int.
                    int elapsed = eventCount > 0 ? (int) (now - lastElapsed) : 0;
                    long bytes = pendingBytes;
                    // This local shadows the field and holds the timeout just chosen.
                    long timeout = this.timeout;

                    // A report is skipped only when no time elapsed, no bytes are pending and the
                    // timeout equals the last one reported.
                    if (elapsed != 0 || bytes != 0 || timeout != lastTimeout) {
                        lastTimeout = timeout;
                        reporter.a(elapsed, bytes, timeout);
                    }

                    // These resets make the next interval start at this change, with its byte
                    // counter, window contents and window counters reset.
                    lastElapsed = now;
                    pendingBytes = 0;
                    startTime = 0;
                    lastValue = 0;
                    window.b.clear();
                    window.d = -1;
                    window.e = 0;
                    window.f = 0;
                }
            }
        }
    }
}
