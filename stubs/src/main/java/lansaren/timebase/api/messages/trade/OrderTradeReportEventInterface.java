// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that an order was (partly) filled.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderTradeReportEventInterface extends OrderTradeReportEventInfo, OrderEventInterface {
    void setSide(Side value);

    void setTradePrice(@Decimal long value);

    void setTradeQuantity(@Decimal long value);

    void setAggressorSide(AggressorIndicator value);

    void setCounterPartyOrderId(CharSequence value);

    void setCounterPartySourceId(long value);
}
