// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): state of an exchange as reported in the legacy ExchangeStatusChangeMessage.
package lansaren.timebase.api.messages.service;

public enum ExchangeStatus {
    INITIAL,
    CONNECTED,
    DISCONNECTED
}
