/*
 * Double-buffers the State: writers fill the current State under its lock, while computeDiff flips
 * currentIndex under that lock and drains the previous State outside it.
 */
package lansaren.quoteflow.orderbook;

import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

/**
 * Use when {@link #process(PackageHeaderInfo)} and {@link #computeDiff(long)} are called from 2 different threads
 */
public class L2SyncResampler extends L2BaseResampler {
    private final State[] states = new State[2];
    /**
     * Volatile so a flip made by computeDiff is seen by the writing thread.
     */
    private volatile int currentIndex;

    public L2SyncResampler(CharSequence symbol) {
        super(symbol);
        states[0] = new State();
        states[1] = new State();
        currentIndex = 0;
    }

    public L2SyncResampler(CharSequence symbol, boolean processPeriodicalSnapshots) {
        super(symbol, processPeriodicalSnapshots);
        states[0] = new State();
        states[1] = new State();
        currentIndex = 0;
    }

    @Override
    public void process(PackageHeaderInfo message) {
        // Locks the State it read, then rechecks the index; if computeDiff flipped meanwhile, it
        // retries, so no message lands in the State being drained.
        while (true) {
            int snapshotIndex = currentIndex;

            synchronized (states[snapshotIndex].criticalSection) {
                if (snapshotIndex == currentIndex) {
                    process(message, states[snapshotIndex]);
                    return;
                }
            }
        }
    }

    public void process(SecurityFeedStatusMessage message) {
        while (true) {
            int snapshotIndex = currentIndex;

            synchronized (states[snapshotIndex].criticalSection) {
                if (snapshotIndex == currentIndex) {
                    process(message, states[snapshotIndex]);
                    return;
                }
            }
        }
    }

    @Override
    public boolean computeDiff(long timestamp) {
        int previous = currentIndex;
        // Taking the lock waits for an in-flight process call on the current State before
        // flipping.
        synchronized (states[currentIndex].criticalSection) {
            currentIndex ^= 1;
        }

        State previousState = states[previous];
        return computeDiff(previousState, timestamp);
    }
}
