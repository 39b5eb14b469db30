// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): why an order was canceled.
package lansaren.timebase.api.messages.trade;

public enum CancelType {
    GENERAL,
    EXPIRED
}
