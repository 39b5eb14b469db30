// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the fields every order event has.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import lansaren.qsrv.hf.pub.InstrumentType;

public interface OrderEventInfo extends TradeApiEventInfo {
    CharSequence getOrderId();

    boolean hasOrderId();

    CharSequence getEventId();

    boolean hasEventId();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();

    CharSequence getCorrelationOrderId();

    boolean hasCorrelationOrderId();

    CharSequence getParentOrderId();

    boolean hasParentOrderId();

    CharSequence getAccount();

    boolean hasAccount();

    CharSequence getTraderId();

    boolean hasTraderId();

    CharSequence getClearingAccount();

    boolean hasClearingAccount();

    CharSequence getTraderGroup();

    boolean hasTraderGroup();

    CharSequence getUserData();

    boolean hasUserData();

    long getExchangeId();

    OrderStatus getOrderStatus();

    @Decimal long getCumulativeQuantity();

    @Decimal long getRemainingQuantity();

    @Decimal long getAveragePrice();

    InstrumentType getInstrumentType();

    OrderEventInfo clone();
}
