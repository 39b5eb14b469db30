// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request that places an order (new or replacement).
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

/**
 * Unset values: null for objects, Decimal64Utils.NaN for quantity and prices, Long.MIN_VALUE for
 * the expire time.
 */
public abstract class OrderEntryRequest extends OrderRequest implements OrderEntryRequestInterface {
    private Side side;
    private OrderType orderType;
    private TimeInForce timeInForce;
    private @Decimal long quantity = Decimal64Utils.NaN;
    private @Decimal long limitPrice = Decimal64Utils.NaN;
    private @Decimal long stopPrice = Decimal64Utils.NaN;
    private long expireTime = Long.MIN_VALUE;
    private CharSequence parentOrderId;
    private CharSequence quoteId;

    @Override
    public Side getSide() {
        return side;
    }

    @Override
    public boolean hasSide() {
        return side != null;
    }

    @Override
    public void setSide(Side value) {
        side = value;
    }

    @Override
    public OrderType getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(OrderType value) {
        orderType = value;
    }

    @Override
    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    @Override
    public void setTimeInForce(TimeInForce value) {
        timeInForce = value;
    }

    @Override
    public @Decimal long getQuantity() {
        return quantity;
    }

    @Override
    public boolean hasQuantity() {
        return !Decimal64Utils.isNaN(quantity);
    }

    @Override
    public void setQuantity(@Decimal long value) {
        quantity = value;
    }

    @Override
    public @Decimal long getLimitPrice() {
        return limitPrice;
    }

    @Override
    public boolean hasLimitPrice() {
        return !Decimal64Utils.isNaN(limitPrice);
    }

    @Override
    public void setLimitPrice(@Decimal long value) {
        limitPrice = value;
    }

    @Override
    public void nullifyLimitPrice() {
        limitPrice = Decimal64Utils.NaN;
    }

    @Override
    public @Decimal long getStopPrice() {
        return stopPrice;
    }

    @Override
    public boolean hasStopPrice() {
        return !Decimal64Utils.isNaN(stopPrice);
    }

    @Override
    public void setStopPrice(@Decimal long value) {
        stopPrice = value;
    }

    @Override
    public void nullifyStopPrice() {
        stopPrice = Decimal64Utils.NaN;
    }

    @Override
    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public void setExpireTime(long value) {
        expireTime = value;
    }

    @Override
    public CharSequence getParentOrderId() {
        return parentOrderId;
    }

    @Override
    public boolean hasParentOrderId() {
        return parentOrderId != null;
    }

    @Override
    public void setParentOrderId(CharSequence value) {
        parentOrderId = value;
    }

    @Override
    public CharSequence getQuoteId() {
        return quoteId;
    }

    @Override
    public boolean hasQuoteId() {
        return quoteId != null;
    }

    @Override
    public void setQuoteId(CharSequence value) {
        quoteId = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        side = null;
        orderType = null;
        timeInForce = null;
        quantity = Decimal64Utils.NaN;
        limitPrice = Decimal64Utils.NaN;
        stopPrice = Decimal64Utils.NaN;
        expireTime = Long.MIN_VALUE;
        parentOrderId = null;
        quoteId = null;
    }

    @Override
    public OrderEntryRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderEntryRequestInfo) {
            OrderEntryRequestInfo s = (OrderEntryRequestInfo) source;
            side = s.getSide();
            orderType = s.getOrderType();
            timeInForce = s.getTimeInForce();
            quantity = s.getQuantity();
            limitPrice = s.getLimitPrice();
            stopPrice = s.getStopPrice();
            expireTime = s.getExpireTime();
            parentOrderId = copyText(parentOrderId, s.getParentOrderId());
            quoteId = copyText(quoteId, s.getQuoteId());
        } else {
            side = null;
            orderType = null;
            timeInForce = null;
            quantity = Decimal64Utils.NaN;
            limitPrice = Decimal64Utils.NaN;
            stopPrice = Decimal64Utils.NaN;
            expireTime = Long.MIN_VALUE;
            parentOrderId = null;
            quoteId = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasSide()) {
            sb.append(" side=").append(side);
        }
        if (orderType != null) {
            sb.append(" orderType=").append(orderType);
        }
        if (timeInForce != null) {
            sb.append(" timeInForce=").append(timeInForce);
        }
        if (hasQuantity()) {
            sb.append(" quantity=").append(Decimal64Utils.toString(quantity));
        }
        if (hasLimitPrice()) {
            sb.append(" limitPrice=").append(Decimal64Utils.toString(limitPrice));
        }
        if (hasStopPrice()) {
            sb.append(" stopPrice=").append(Decimal64Utils.toString(stopPrice));
        }
        if (expireTime != Long.MIN_VALUE) {
            sb.append(" expireTime=").append(expireTime);
        }
        if (hasParentOrderId()) {
            sb.append(" parentOrderId=").append(parentOrderId);
        }
        if (hasQuoteId()) {
            sb.append(" quoteId=").append(quoteId);
        }
        return sb;
    }

    @Override
    public abstract OrderEntryRequest clone();
}
