// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request for the status of all orders of a symbol, account or trader.
package lansaren.timebase.api.messages.trade;

public interface OrderMassStatusRequestInfo extends TradeApiRequestInfo {
    CharSequence getAccount();

    boolean hasAccount();

    CharSequence getTraderId();

    boolean hasTraderId();
}
