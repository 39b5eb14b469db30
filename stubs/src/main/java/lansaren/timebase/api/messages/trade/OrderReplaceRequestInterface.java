// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request to replace an order by a new one.
package lansaren.timebase.api.messages.trade;

public interface OrderReplaceRequestInterface extends OrderReplaceRequestInfo, OrderEntryRequestInterface {
    void setOriginalOrderId(CharSequence value);

    void setExternalOrderId(CharSequence value);

    void setCorrelationOrderId(CharSequence value);
}
