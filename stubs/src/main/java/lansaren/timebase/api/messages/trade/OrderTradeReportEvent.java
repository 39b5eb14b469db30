// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that an order was (partly) filled.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

public class OrderTradeReportEvent extends OrderEvent implements OrderTradeReportEventInterface {
    private Side side;
    private @Decimal long tradePrice = Decimal64Utils.NaN;
    private @Decimal long tradeQuantity = Decimal64Utils.NaN;
    private AggressorIndicator aggressorSide;
    private CharSequence counterPartyOrderId;
    private long counterPartySourceId = Long.MIN_VALUE;

    @Override
    public Side getSide() {
        return side;
    }

    @Override
    public void setSide(Side value) {
        side = value;
    }

    @Override
    public @Decimal long getTradePrice() {
        return tradePrice;
    }

    @Override
    public void setTradePrice(@Decimal long value) {
        tradePrice = value;
    }

    @Override
    public @Decimal long getTradeQuantity() {
        return tradeQuantity;
    }

    @Override
    public void setTradeQuantity(@Decimal long value) {
        tradeQuantity = value;
    }

    @Override
    public AggressorIndicator getAggressorSide() {
        return aggressorSide;
    }

    @Override
    public void setAggressorSide(AggressorIndicator value) {
        aggressorSide = value;
    }

    @Override
    public CharSequence getCounterPartyOrderId() {
        return counterPartyOrderId;
    }

    @Override
    public boolean hasCounterPartyOrderId() {
        return counterPartyOrderId != null;
    }

    @Override
    public void setCounterPartyOrderId(CharSequence value) {
        counterPartyOrderId = value;
    }

    @Override
    public long getCounterPartySourceId() {
        return counterPartySourceId;
    }

    @Override
    public void setCounterPartySourceId(long value) {
        counterPartySourceId = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        side = null;
        tradePrice = Decimal64Utils.NaN;
        tradeQuantity = Decimal64Utils.NaN;
        aggressorSide = null;
        counterPartyOrderId = null;
        counterPartySourceId = Long.MIN_VALUE;
    }

    @Override
    public OrderTradeReportEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderTradeReportEventInfo) {
            OrderTradeReportEventInfo s = (OrderTradeReportEventInfo) source;
            side = s.getSide();
            tradePrice = s.getTradePrice();
            tradeQuantity = s.getTradeQuantity();
            aggressorSide = s.getAggressorSide();
            counterPartyOrderId = copyText(counterPartyOrderId, s.getCounterPartyOrderId());
            counterPartySourceId = s.getCounterPartySourceId();
        } else {
            side = null;
            tradePrice = Decimal64Utils.NaN;
            tradeQuantity = Decimal64Utils.NaN;
            aggressorSide = null;
            counterPartyOrderId = null;
            counterPartySourceId = Long.MIN_VALUE;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (side != null) {
            sb.append(" side=").append(side);
        }
        if (!Decimal64Utils.isNaN(tradePrice)) {
            sb.append(" tradePrice=").append(Decimal64Utils.toString(tradePrice));
        }
        if (!Decimal64Utils.isNaN(tradeQuantity)) {
            sb.append(" tradeQuantity=").append(Decimal64Utils.toString(tradeQuantity));
        }
        if (aggressorSide != null) {
            sb.append(" aggressorSide=").append(aggressorSide);
        }
        if (hasCounterPartyOrderId()) {
            sb.append(" counterPartyOrderId=").append(counterPartyOrderId);
        }
        if (counterPartySourceId != Long.MIN_VALUE) {
            sb.append(" counterPartySourceId=").append(counterPartySourceId);
        }
        return sb;
    }

    @Override
    public OrderTradeReportEvent clone() {
        return new OrderTradeReportEvent().copyFrom(this);
    }
}
