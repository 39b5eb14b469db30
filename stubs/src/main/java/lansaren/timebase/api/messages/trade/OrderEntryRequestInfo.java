// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of a request that places an order (new or replacement).
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderEntryRequestInfo extends OrderRequestInfo {
    Side getSide();

    boolean hasSide();

    OrderType getOrderType();

    TimeInForce getTimeInForce();

    @Decimal long getQuantity();

    boolean hasQuantity();

    @Decimal long getLimitPrice();

    boolean hasLimitPrice();

    @Decimal long getStopPrice();

    boolean hasStopPrice();

    long getExpireTime();

    CharSequence getParentOrderId();

    boolean hasParentOrderId();

    CharSequence getQuoteId();

    boolean hasQuoteId();
}
