// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request to cancel all orders of a symbol, account or trader.
package lansaren.timebase.api.messages.trade;

public interface OrderMassCancelRequestInfo extends TradeApiRequestInfo {
    CharSequence getRequestId();

    boolean hasRequestId();

    CharSequence getAccount();

    boolean hasAccount();

    CharSequence getTraderId();

    boolean hasTraderId();

    CharSequence getReason();

    boolean hasReason();
}
