// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): legacy state change of a data source.
package lansaren.timebase.api.messages.service;

import lansaren.timebase.api.messages.MarketMessage;

public class ConnectionStatusChangeMessage extends MarketMessage {
    private CharSequence cause;
    private ConnectionStatus status;

    public CharSequence getCause() {
        return cause;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public void setStatus(ConnectionStatus value) {
        status = value;
    }
}
