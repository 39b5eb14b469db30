// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request to cancel an order.
package lansaren.timebase.api.messages.trade;

public interface OrderCancelRequestInfo extends OrderRequestInfo {
    CharSequence getRequestId();

    boolean hasRequestId();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();

    CharSequence getCorrelationOrderId();

    boolean hasCorrelationOrderId();

    CharSequence getReason();

    boolean hasReason();
}
