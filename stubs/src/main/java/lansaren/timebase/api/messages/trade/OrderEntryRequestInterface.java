// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of a request that places an order (new or replacement).
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderEntryRequestInterface extends OrderEntryRequestInfo, OrderRequestInterface {
    void setSide(Side value);

    void setOrderType(OrderType value);

    void setTimeInForce(TimeInForce value);

    void setQuantity(@Decimal long value);

    void setLimitPrice(@Decimal long value);

    void nullifyLimitPrice();

    void setStopPrice(@Decimal long value);

    void nullifyStopPrice();

    void setExpireTime(long value);

    void setParentOrderId(CharSequence value);

    void setQuoteId(CharSequence value);
}
