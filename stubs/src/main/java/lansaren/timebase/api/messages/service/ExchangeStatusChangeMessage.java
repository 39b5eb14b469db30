// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): legacy state change of an exchange.
package lansaren.timebase.api.messages.service;

import lansaren.timebase.api.messages.MarketMessage;

public class ExchangeStatusChangeMessage extends MarketMessage {
    private CharSequence cause;
    private long exchangeId = Long.MIN_VALUE;
    private ExchangeStatus status;

    public CharSequence getCause() {
        return cause;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public ExchangeStatus getStatus() {
        return status;
    }

    public void setStatus(ExchangeStatus value) {
        status = value;
    }
}
