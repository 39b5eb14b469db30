// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the event that an order was (partly) filled.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderTradeReportEventInterface extends OrderTradeReportEventInfo, OrderEventInterface {
    void setSide(Side value);

    void nullifySide();

    void setTradePrice(@Decimal long value);

    void nullifyTradePrice();

    void setTradeQuantity(@Decimal long value);

    void nullifyTradeQuantity();

    void setAggressorSide(AggressorIndicator value);

    void nullifyAggressorSide();

    void setCounterPartyOrderId(CharSequence value);

    void nullifyCounterPartyOrderId();

    void setCounterPartySourceId(long value);

    void nullifyCounterPartySourceId();
}
