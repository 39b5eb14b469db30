// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): base class holding the fields every order event has.
package lansaren.timebase.api.messages.trade;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.qsrv.hf.pub.InstrumentType;

/**
 * Unset values: null for objects, Long.MIN_VALUE for the exchange id, Decimal64Utils.NaN for the
 * quantities and the average price. copyFrom, here and in the subclasses, copies every string
 * through copyText, so the copy shares no string with its source.
 */
public abstract class OrderEvent extends TradeApiMessage implements OrderEventInterface {
    private CharSequence orderId;
    private CharSequence eventId;
    private CharSequence externalOrderId;
    private CharSequence correlationOrderId;
    private CharSequence parentOrderId;
    private CharSequence account;
    private CharSequence traderId;
    private CharSequence clearingAccount;
    private CharSequence traderGroup;
    private CharSequence userData;
    private long exchangeId = Long.MIN_VALUE;
    private OrderStatus orderStatus;
    private @Decimal long cumulativeQuantity = Decimal64Utils.NaN;
    private @Decimal long remainingQuantity = Decimal64Utils.NaN;
    private @Decimal long averagePrice = Decimal64Utils.NaN;
    private InstrumentType instrumentType;

    @Override
    public CharSequence getOrderId() {
        return orderId;
    }

    @Override
    public boolean hasOrderId() {
        return orderId != null;
    }

    @Override
    public void setOrderId(CharSequence value) {
        orderId = value;
    }

    @Override
    public CharSequence getEventId() {
        return eventId;
    }

    @Override
    public boolean hasEventId() {
        return eventId != null;
    }

    @Override
    public void setEventId(CharSequence value) {
        eventId = value;
    }

    @Override
    public CharSequence getExternalOrderId() {
        return externalOrderId;
    }

    @Override
    public boolean hasExternalOrderId() {
        return externalOrderId != null;
    }

    @Override
    public void setExternalOrderId(CharSequence value) {
        externalOrderId = value;
    }

    @Override
    public CharSequence getCorrelationOrderId() {
        return correlationOrderId;
    }

    @Override
    public boolean hasCorrelationOrderId() {
        return correlationOrderId != null;
    }

    @Override
    public void setCorrelationOrderId(CharSequence value) {
        correlationOrderId = value;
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
    public CharSequence getAccount() {
        return account;
    }

    @Override
    public boolean hasAccount() {
        return account != null;
    }

    @Override
    public void setAccount(CharSequence value) {
        account = value;
    }

    @Override
    public CharSequence getTraderId() {
        return traderId;
    }

    @Override
    public boolean hasTraderId() {
        return traderId != null;
    }

    @Override
    public void setTraderId(CharSequence value) {
        traderId = value;
    }

    @Override
    public CharSequence getClearingAccount() {
        return clearingAccount;
    }

    @Override
    public boolean hasClearingAccount() {
        return clearingAccount != null;
    }

    @Override
    public void setClearingAccount(CharSequence value) {
        clearingAccount = value;
    }

    @Override
    public CharSequence getTraderGroup() {
        return traderGroup;
    }

    @Override
    public boolean hasTraderGroup() {
        return traderGroup != null;
    }

    @Override
    public void setTraderGroup(CharSequence value) {
        traderGroup = value;
    }

    @Override
    public CharSequence getUserData() {
        return userData;
    }

    @Override
    public boolean hasUserData() {
        return userData != null;
    }

    @Override
    public void setUserData(CharSequence value) {
        userData = value;
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    @Override
    public void setExchangeId(long value) {
        exchangeId = value;
    }

    @Override
    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    @Override
    public void setOrderStatus(OrderStatus value) {
        orderStatus = value;
    }

    @Override
    public @Decimal long getCumulativeQuantity() {
        return cumulativeQuantity;
    }

    @Override
    public void setCumulativeQuantity(@Decimal long value) {
        cumulativeQuantity = value;
    }

    @Override
    public @Decimal long getRemainingQuantity() {
        return remainingQuantity;
    }

    @Override
    public void setRemainingQuantity(@Decimal long value) {
        remainingQuantity = value;
    }

    @Override
    public @Decimal long getAveragePrice() {
        return averagePrice;
    }

    @Override
    public void setAveragePrice(@Decimal long value) {
        averagePrice = value;
    }

    @Override
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    @Override
    public void setInstrumentType(InstrumentType value) {
        instrumentType = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        orderId = null;
        eventId = null;
        externalOrderId = null;
        correlationOrderId = null;
        parentOrderId = null;
        account = null;
        traderId = null;
        clearingAccount = null;
        traderGroup = null;
        userData = null;
        exchangeId = Long.MIN_VALUE;
        orderStatus = null;
        cumulativeQuantity = Decimal64Utils.NaN;
        remainingQuantity = Decimal64Utils.NaN;
        averagePrice = Decimal64Utils.NaN;
        instrumentType = null;
    }

    @Override
    public OrderEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderEventInfo) {
            OrderEventInfo s = (OrderEventInfo) source;
            orderId = copyText(orderId, s.getOrderId());
            eventId = copyText(eventId, s.getEventId());
            externalOrderId = copyText(externalOrderId, s.getExternalOrderId());
            correlationOrderId = copyText(correlationOrderId, s.getCorrelationOrderId());
            parentOrderId = copyText(parentOrderId, s.getParentOrderId());
            account = copyText(account, s.getAccount());
            traderId = copyText(traderId, s.getTraderId());
            clearingAccount = copyText(clearingAccount, s.getClearingAccount());
            traderGroup = copyText(traderGroup, s.getTraderGroup());
            userData = copyText(userData, s.getUserData());
            exchangeId = s.getExchangeId();
            orderStatus = s.getOrderStatus();
            cumulativeQuantity = s.getCumulativeQuantity();
            remainingQuantity = s.getRemainingQuantity();
            averagePrice = s.getAveragePrice();
            instrumentType = s.getInstrumentType();
        } else {
            orderId = null;
            eventId = null;
            externalOrderId = null;
            correlationOrderId = null;
            parentOrderId = null;
            account = null;
            traderId = null;
            clearingAccount = null;
            traderGroup = null;
            userData = null;
            exchangeId = Long.MIN_VALUE;
            orderStatus = null;
            cumulativeQuantity = Decimal64Utils.NaN;
            remainingQuantity = Decimal64Utils.NaN;
            averagePrice = Decimal64Utils.NaN;
            instrumentType = null;
        }
        return this;
    }

    @Override
    public abstract OrderEvent clone();

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasOrderId()) {
            sb.append(" orderId=").append(orderId);
        }
        if (hasEventId()) {
            sb.append(" eventId=").append(eventId);
        }
        if (hasExternalOrderId()) {
            sb.append(" externalOrderId=").append(externalOrderId);
        }
        if (hasCorrelationOrderId()) {
            sb.append(" correlationOrderId=").append(correlationOrderId);
        }
        if (hasParentOrderId()) {
            sb.append(" parentOrderId=").append(parentOrderId);
        }
        if (hasAccount()) {
            sb.append(" account=").append(account);
        }
        if (hasTraderId()) {
            sb.append(" traderId=").append(traderId);
        }
        if (hasClearingAccount()) {
            sb.append(" clearingAccount=").append(clearingAccount);
        }
        if (hasTraderGroup()) {
            sb.append(" traderGroup=").append(traderGroup);
        }
        if (hasUserData()) {
            sb.append(" userData=").append(userData);
        }
        if (exchangeId != Long.MIN_VALUE) {
            sb.append(" exchangeId=").append(exchangeId);
        }
        if (orderStatus != null) {
            sb.append(" orderStatus=").append(orderStatus);
        }
        if (!Decimal64Utils.isNaN(cumulativeQuantity)) {
            sb.append(" cumulativeQuantity=").append(Decimal64Utils.toString(cumulativeQuantity));
        }
        if (!Decimal64Utils.isNaN(remainingQuantity)) {
            sb.append(" remainingQuantity=").append(Decimal64Utils.toString(remainingQuantity));
        }
        if (!Decimal64Utils.isNaN(averagePrice)) {
            sb.append(" averagePrice=").append(Decimal64Utils.toString(averagePrice));
        }
        if (instrumentType != null) {
            sb.append(" instrumentType=").append(instrumentType);
        }
        return sb;
    }
}
