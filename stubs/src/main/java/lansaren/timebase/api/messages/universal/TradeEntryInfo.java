// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a trade entry.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;
import lansaren.timebase.api.messages.AggressorSide;

public interface TradeEntryInfo extends BaseEntryInfo {
    long getBuyerNumberOfOrders();

    boolean hasBuyerNumberOfOrders();

    CharSequence getBuyerOrderId();

    boolean hasBuyerOrderId();

    CharSequence getBuyerParticipantId();

    boolean hasBuyerParticipantId();

    CharSequence getCondition();

    boolean hasCondition();

    CharSequence getMatchId();

    boolean hasMatchId();

    @Decimal long getPrice();

    boolean hasPrice();

    long getSellerNumberOfOrders();

    boolean hasSellerNumberOfOrders();

    CharSequence getSellerOrderId();

    boolean hasSellerOrderId();

    CharSequence getSellerParticipantId();

    boolean hasSellerParticipantId();

    AggressorSide getSide();

    boolean hasSide();

    @Decimal long getSize();

    boolean hasSize();

    TradeType getTradeType();

    boolean hasTradeType();
}
