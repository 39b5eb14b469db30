// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): read view of the event that an order was (partly) filled.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;

public interface OrderTradeReportEventInfo extends OrderEventInfo {
    Side getSide();

    @Decimal long getTradePrice();

    @Decimal long getTradeQuantity();

    AggressorIndicator getAggressorSide();

    CharSequence getCounterPartyOrderId();

    boolean hasCounterPartyOrderId();

    long getCounterPartySourceId();
}
