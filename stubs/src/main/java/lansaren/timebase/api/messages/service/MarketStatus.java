// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): state of a market as reported in MarketStatusMessage.
package lansaren.timebase.api.messages.service;

public enum MarketStatus {
    INITIAL,
    MARKET_OPENED_AND_CONNECTED,
    VENDOR_DISCONNECTED
}
