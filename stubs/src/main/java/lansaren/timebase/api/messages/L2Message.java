// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): legacy message carrying a batch of level-two actions for one exchange.
package lansaren.timebase.api.messages;

import lansaren.util.collections.generated.ObjectArrayList;

/**
 * Unset values: null for the action list, Short.MIN_VALUE for the maximal depth.
 */
public class L2Message extends MarketMessage {
    private long exchangeId = Long.MIN_VALUE;
    private boolean isImplied;
    private boolean isSnapshot;
    private ObjectArrayList<Level2Action> actions;
    private short maxDepth = Short.MIN_VALUE;

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public void setIsImplied(boolean value) {
        isImplied = value;
    }

    public boolean isSnapshot() {
        return isSnapshot;
    }

    public void setIsSnapshot(boolean value) {
        isSnapshot = value;
    }

    public ObjectArrayList<Level2Action> getActions() {
        return actions;
    }

    public boolean hasActions() {
        return actions != null;
    }

    public void setActions(ObjectArrayList<Level2Action> value) {
        actions = value;
    }

    public void nullifyMaxDepth() {
        maxDepth = Short.MIN_VALUE;
    }
}
