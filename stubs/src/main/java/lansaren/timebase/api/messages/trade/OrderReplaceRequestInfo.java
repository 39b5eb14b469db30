// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request to replace an order by a new one.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRequestInfo extends OrderEntryRequestInfo {
    CharSequence getOriginalOrderId();

    boolean hasOriginalOrderId();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();

    CharSequence getCorrelationOrderId();

    boolean hasCorrelationOrderId();
}
