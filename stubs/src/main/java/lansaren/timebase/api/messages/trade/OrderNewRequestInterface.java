// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request for a new order.
package lansaren.timebase.api.messages.trade;

public interface OrderNewRequestInterface extends OrderNewRequestInfo, OrderEntryRequestInterface {
    void setUserData(CharSequence value);
}
