// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): entry for one trade.
package lansaren.timebase.api.messages.universal;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.AggressorSide;

/**
 * Unset values: null for objects, Long.MIN_VALUE for longs, Decimal64Utils.NaN for decimals,
 * Short.MIN_VALUE for the level. copyFrom copies strings into new StringBuilders.
 */
public class TradeEntry extends BaseEntry implements TradeEntryInfo {
    private long buyerNumberOfOrders = Long.MIN_VALUE;
    private CharSequence buyerOrderId;
    private CharSequence buyerParticipantId;
    private CharSequence condition;
    private CharSequence matchId;
    private @Decimal long price = Decimal64Utils.NaN;
    private long sellerNumberOfOrders = Long.MIN_VALUE;
    private CharSequence sellerOrderId;
    private CharSequence sellerParticipantId;
    private AggressorSide side;
    private @Decimal long size = Decimal64Utils.NaN;
    private TradeType tradeType;

    @Override
    public long getBuyerNumberOfOrders() {
        return buyerNumberOfOrders;
    }

    @Override
    public boolean hasBuyerNumberOfOrders() {
        return buyerNumberOfOrders != Long.MIN_VALUE;
    }

    public void setBuyerNumberOfOrders(long value) {
        buyerNumberOfOrders = value;
    }

    public void nullifyBuyerNumberOfOrders() {
        buyerNumberOfOrders = Long.MIN_VALUE;
    }

    @Override
    public CharSequence getBuyerOrderId() {
        return buyerOrderId;
    }

    @Override
    public boolean hasBuyerOrderId() {
        return buyerOrderId != null;
    }

    public void setBuyerOrderId(CharSequence value) {
        buyerOrderId = value;
    }

    public void nullifyBuyerOrderId() {
        buyerOrderId = null;
    }

    @Override
    public CharSequence getBuyerParticipantId() {
        return buyerParticipantId;
    }

    @Override
    public boolean hasBuyerParticipantId() {
        return buyerParticipantId != null;
    }

    public void setBuyerParticipantId(CharSequence value) {
        buyerParticipantId = value;
    }

    public void nullifyBuyerParticipantId() {
        buyerParticipantId = null;
    }

    @Override
    public CharSequence getCondition() {
        return condition;
    }

    @Override
    public boolean hasCondition() {
        return condition != null;
    }

    public void setCondition(CharSequence value) {
        condition = value;
    }

    public void nullifyCondition() {
        condition = null;
    }

    @Override
    public CharSequence getMatchId() {
        return matchId;
    }

    @Override
    public boolean hasMatchId() {
        return matchId != null;
    }

    public void setMatchId(CharSequence value) {
        matchId = value;
    }

    public void nullifyMatchId() {
        matchId = null;
    }

    @Override
    public @Decimal long getPrice() {
        return price;
    }

    @Override
    public boolean hasPrice() {
        return price != Decimal64Utils.NaN;
    }

    public void setPrice(@Decimal long value) {
        price = value;
    }

    public void nullifyPrice() {
        price = Decimal64Utils.NaN;
    }

    @Override
    public long getSellerNumberOfOrders() {
        return sellerNumberOfOrders;
    }

    @Override
    public boolean hasSellerNumberOfOrders() {
        return sellerNumberOfOrders != Long.MIN_VALUE;
    }

    public void setSellerNumberOfOrders(long value) {
        sellerNumberOfOrders = value;
    }

    public void nullifySellerNumberOfOrders() {
        sellerNumberOfOrders = Long.MIN_VALUE;
    }

    @Override
    public CharSequence getSellerOrderId() {
        return sellerOrderId;
    }

    @Override
    public boolean hasSellerOrderId() {
        return sellerOrderId != null;
    }

    public void setSellerOrderId(CharSequence value) {
        sellerOrderId = value;
    }

    public void nullifySellerOrderId() {
        sellerOrderId = null;
    }

    @Override
    public CharSequence getSellerParticipantId() {
        return sellerParticipantId;
    }

    @Override
    public boolean hasSellerParticipantId() {
        return sellerParticipantId != null;
    }

    public void setSellerParticipantId(CharSequence value) {
        sellerParticipantId = value;
    }

    public void nullifySellerParticipantId() {
        sellerParticipantId = null;
    }

    @Override
    public AggressorSide getSide() {
        return side;
    }

    @Override
    public boolean hasSide() {
        return side != null;
    }

    public void setSide(AggressorSide value) {
        side = value;
    }

    public void nullifySide() {
        side = null;
    }

    @Override
    public @Decimal long getSize() {
        return size;
    }

    @Override
    public boolean hasSize() {
        return size != Decimal64Utils.NaN;
    }

    public void setSize(@Decimal long value) {
        size = value;
    }

    public void nullifySize() {
        size = Decimal64Utils.NaN;
    }

    @Override
    public TradeType getTradeType() {
        return tradeType;
    }

    @Override
    public boolean hasTradeType() {
        return tradeType != null;
    }

    public void setTradeType(TradeType value) {
        tradeType = value;
    }

    public void nullifyTradeType() {
        tradeType = null;
    }

    public TradeEntry copyFrom(TradeEntryInfo source) {
        copyBaseFrom(source);
        buyerNumberOfOrders = source.getBuyerNumberOfOrders();
        buyerOrderId = copyOf(source.getBuyerOrderId());
        buyerParticipantId = copyOf(source.getBuyerParticipantId());
        condition = copyOf(source.getCondition());
        matchId = copyOf(source.getMatchId());
        price = source.getPrice();
        sellerNumberOfOrders = source.getSellerNumberOfOrders();
        sellerOrderId = copyOf(source.getSellerOrderId());
        sellerParticipantId = copyOf(source.getSellerParticipantId());
        side = source.getSide();
        size = source.getSize();
        tradeType = source.getTradeType();
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (buyerNumberOfOrders != Long.MIN_VALUE) {
            sb.append(" buyerNumberOfOrders=").append(buyerNumberOfOrders);
        }
        if (buyerOrderId != null) {
            sb.append(" buyerOrderId=").append(buyerOrderId);
        }
        if (buyerParticipantId != null) {
            sb.append(" buyerParticipantId=").append(buyerParticipantId);
        }
        if (condition != null) {
            sb.append(" condition=").append(condition);
        }
        if (matchId != null) {
            sb.append(" matchId=").append(matchId);
        }
        if (price != Decimal64Utils.NaN) {
            sb.append(" price=").append(Decimal64Utils.toString(price));
        }
        if (sellerNumberOfOrders != Long.MIN_VALUE) {
            sb.append(" sellerNumberOfOrders=").append(sellerNumberOfOrders);
        }
        if (sellerOrderId != null) {
            sb.append(" sellerOrderId=").append(sellerOrderId);
        }
        if (sellerParticipantId != null) {
            sb.append(" sellerParticipantId=").append(sellerParticipantId);
        }
        if (side != null) {
            sb.append(" side=").append(side);
        }
        if (size != Decimal64Utils.NaN) {
            sb.append(" size=").append(Decimal64Utils.toString(size));
        }
        if (tradeType != null) {
            sb.append(" tradeType=").append(tradeType);
        }
        return sb;
    }

    @Override
    public TradeEntry clone() {
        return new TradeEntry().copyFrom(this);
    }
}
