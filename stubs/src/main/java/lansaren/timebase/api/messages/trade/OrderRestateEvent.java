// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that the venue changed an order on its own.
package lansaren.timebase.api.messages.trade;

public class OrderRestateEvent extends OrderEvent implements OrderRestateEventInterface {
    private OrderType orderType;
    private OrderRestateReasonType execRestatementReason;

    @Override
    public OrderType getOrderType() {
        return orderType;
    }

    @Override
    public void setOrderType(OrderType value) {
        orderType = value;
    }

    @Override
    public OrderRestateReasonType getExecRestatementReason() {
        return execRestatementReason;
    }

    @Override
    public void setExecRestatementReason(OrderRestateReasonType value) {
        execRestatementReason = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        orderType = null;
        execRestatementReason = null;
    }

    @Override
    public OrderRestateEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderRestateEventInfo) {
            OrderRestateEventInfo s = (OrderRestateEventInfo) source;
            orderType = s.getOrderType();
            execRestatementReason = s.getExecRestatementReason();
        } else {
            orderType = null;
            execRestatementReason = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (orderType != null) {
            sb.append(" orderType=").append(orderType);
        }
        if (execRestatementReason != null) {
            sb.append(" execRestatementReason=").append(execRestatementReason);
        }
        return sb;
    }

    @Override
    public OrderRestateEvent clone() {
        return new OrderRestateEvent().copyFrom(this);
    }
}
