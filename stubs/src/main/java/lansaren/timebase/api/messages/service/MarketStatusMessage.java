// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): state change of a market.
package lansaren.timebase.api.messages.service;

import lansaren.timebase.api.messages.MarketMessage;

public class MarketStatusMessage extends MarketMessage {
    private CharSequence reason;
    private long exchangeId = Long.MIN_VALUE;
    private MarketStatus status;

    public void setReason(CharSequence value) {
        reason = value;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public MarketStatus getStatus() {
        return status;
    }

    public void setStatus(MarketStatus value) {
        status = value;
    }
}
