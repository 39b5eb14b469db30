// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request about one order.
package lansaren.timebase.api.messages.trade;

public interface OrderRequestInfo extends TradeApiRequestInfo {
    CharSequence getOrderId();

    boolean hasOrderId();

    long getExchangeId();

    boolean hasExchangeId();

    CharSequence getAccount();

    boolean hasAccount();

    CharSequence getTraderId();

    boolean hasTraderId();

    CharSequence getClearingAccount();

    boolean hasClearingAccount();

    CharSequence getTraderGroup();

    boolean hasTraderGroup();
}
