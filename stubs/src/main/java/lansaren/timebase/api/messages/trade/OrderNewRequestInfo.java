// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request for a new order.
package lansaren.timebase.api.messages.trade;

public interface OrderNewRequestInfo extends OrderEntryRequestInfo {
    CharSequence getUserData();

    boolean hasUserData();
}
