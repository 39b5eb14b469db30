// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request for the status of one order.
package lansaren.timebase.api.messages.trade;

public interface OrderStatusRequestInfo extends TradeApiRequestInfo {
    CharSequence getRequestId();

    boolean hasRequestId();

    CharSequence getOrderId();

    boolean hasOrderId();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();

    CharSequence getCorrelationOrderId();

    boolean hasCorrelationOrderId();

    CharSequence getAccount();

    boolean hasAccount();

    CharSequence getTraderId();

    boolean hasTraderId();
}
