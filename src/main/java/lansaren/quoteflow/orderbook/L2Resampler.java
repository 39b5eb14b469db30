/*
 * Keeps a single State and passes every process and computeDiff call straight to the base class on
 * it, so all calls must come from one thread.
 */
package lansaren.quoteflow.orderbook;

import lansaren.timebase.api.messages.service.SecurityFeedStatusMessage;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

/**
 * Use when client does not have threads
 */
public class L2Resampler extends L2BaseResampler {
    /**
     * The only buffer, reused across intervals.
     */
    private final State state = new State();

    public L2Resampler(CharSequence symbol) {
        super(symbol);
    }

    public L2Resampler(CharSequence symbol, boolean processPeriodicalSnapshots) {
        super(symbol, processPeriodicalSnapshots);
    }

    @Override
    public boolean computeDiff(long timestamp) {
        return computeDiff(state, timestamp);
    }

    @Override
    public void process(PackageHeaderInfo message) {
        process(message, state);
    }

    public void process(SecurityFeedStatusMessage message) {
        process(message, state);
    }
}
