// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): tells whether the feed of one exchange is available.
package lansaren.timebase.api.messages.service;

import lansaren.timebase.api.messages.MarketMessage;

public class SecurityFeedStatusMessage extends MarketMessage {
    private long exchangeId = Long.MIN_VALUE;
    private FeedStatus status;

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public FeedStatus getStatus() {
        return status;
    }

    public void setStatus(FeedStatus value) {
        status = value;
    }
}
