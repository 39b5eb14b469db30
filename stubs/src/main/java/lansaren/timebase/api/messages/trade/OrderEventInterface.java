// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the fields every order event has.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import lansaren.qsrv.hf.pub.InstrumentType;

public interface OrderEventInterface extends OrderEventInfo, TradeApiEventInterface {
    void setOrderId(CharSequence value);

    void setEventId(CharSequence value);

    void setExternalOrderId(CharSequence value);

    void setCorrelationOrderId(CharSequence value);

    void setParentOrderId(CharSequence value);

    void setAccount(CharSequence value);

    void setTraderId(CharSequence value);

    void setClearingAccount(CharSequence value);

    void setTraderGroup(CharSequence value);

    void setUserData(CharSequence value);

    void setExchangeId(long value);

    void setOrderStatus(OrderStatus value);

    void setCumulativeQuantity(@Decimal long value);

    void setRemainingQuantity(@Decimal long value);

    void setAveragePrice(@Decimal long value);

    void setInstrumentType(InstrumentType value);
}
