// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): state change of a data source.
package lansaren.timebase.api.messages.service;

import lansaren.timebase.api.messages.MarketMessage;

public class SourceStatusMessage extends MarketMessage {
    private CharSequence reason;
    private SourceStatus status;

    public void setReason(CharSequence value) {
        reason = value;
    }

    public SourceStatus getStatus() {
        return status;
    }

    public void setStatus(SourceStatus value) {
        status = value;
    }
}
