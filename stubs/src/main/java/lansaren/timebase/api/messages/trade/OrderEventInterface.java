// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): write view of the fields every order event has.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import lansaren.qsrv.hf.pub.InstrumentType;

public interface OrderEventInterface extends OrderEventInfo, TradeApiEventInterface {
    void setOrderId(CharSequence value);

    void nullifyOrderId();

    void setEventId(CharSequence value);

    void nullifyEventId();

    void setExternalOrderId(CharSequence value);

    void nullifyExternalOrderId();

    void setCorrelationOrderId(CharSequence value);

    void nullifyCorrelationOrderId();

    void setParentOrderId(CharSequence value);

    void nullifyParentOrderId();

    void setAccount(CharSequence value);

    void nullifyAccount();

    void setTraderId(CharSequence value);

    void nullifyTraderId();

    void setClearingAccount(CharSequence value);

    void nullifyClearingAccount();

    void setTraderGroup(CharSequence value);

    void nullifyTraderGroup();

    void setUserData(CharSequence value);

    void nullifyUserData();

    void setExchangeId(long value);

    void nullifyExchangeId();

    void setOrderStatus(OrderStatus value);

    void nullifyOrderStatus();

    void setCumulativeQuantity(@Decimal long value);

    void nullifyCumulativeQuantity();

    void setRemainingQuantity(@Decimal long value);

    void nullifyRemainingQuantity();

    void setAveragePrice(@Decimal long value);

    void nullifyAveragePrice();

    void setInstrumentType(InstrumentType value);

    void nullifyInstrumentType();
}
