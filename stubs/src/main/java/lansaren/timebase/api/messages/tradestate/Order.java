// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): the state of one order.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.util.collections.generated.ObjectArrayList;

import static lansaren.timebase.api.messages.trade.TradeApiMessage.copyOf;
import static lansaren.timebase.api.messages.trade.TradeApiMessage.copyText;

/**
 * Unset values: null for objects, Decimal64Utils.NaN for decimals.
 * copyFrom shares no string or attribute with its source: each string is written into the string
 * this object already holds for that field (StringBuilder, BinaryAsciiString or MutableString),
 * or else into a new string of the source string's kind; attributes are copied into new
 * CustomAttributes in a new list.
 */
public class Order implements OrderInterface {
    private CharSequence symbol;
    private CharSequence orderId;
    private CharSequence externalOrderId;
    private CharSequence correlationOrderId;
    private CharSequence parentOrderId;
    private CharSequence quoteId;
    private CharSequence partitionId;
    private Side side;
    private TimeInForce timeInForce;
    private @Decimal long quantity = Decimal64Utils.NaN;
    private CharSequence account;
    private CharSequence clearingAccount;
    private CharSequence traderId;
    private CharSequence traderGroup;
    private CharSequence moduleKey;
    private CharSequence portfolioKey;
    private CharSequence reason;
    private CharSequence userData;
    private ObjectArrayList<CustomAttributeInfo> attributes;

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    @Override
    public boolean hasSymbol() {
        return symbol != null;
    }

    @Override
    public void setSymbol(CharSequence value) {
        symbol = value;
    }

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
    public CharSequence getPartitionId() {
        return partitionId;
    }

    @Override
    public boolean hasPartitionId() {
        return partitionId != null;
    }

    @Override
    public void setPartitionId(CharSequence value) {
        partitionId = value;
    }

    @Override
    public Side getSide() {
        return side;
    }

    @Override
    public void setSide(Side value) {
        side = value;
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
    public void setQuantity(@Decimal long value) {
        quantity = value;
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
    public CharSequence getModuleKey() {
        return moduleKey;
    }

    @Override
    public boolean hasModuleKey() {
        return moduleKey != null;
    }

    @Override
    public void setModuleKey(CharSequence value) {
        moduleKey = value;
    }

    @Override
    public CharSequence getPortfolioKey() {
        return portfolioKey;
    }

    @Override
    public boolean hasPortfolioKey() {
        return portfolioKey != null;
    }

    @Override
    public void setPortfolioKey(CharSequence value) {
        portfolioKey = value;
    }

    @Override
    public CharSequence getReason() {
        return reason;
    }

    @Override
    public boolean hasReason() {
        return reason != null;
    }

    @Override
    public void setReason(CharSequence value) {
        reason = value;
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
    public ObjectArrayList<CustomAttributeInfo> getAttributes() {
        return attributes;
    }

    @Override
    public boolean hasAttributes() {
        return attributes != null;
    }

    @Override
    public void setAttributes(ObjectArrayList<CustomAttributeInfo> value) {
        attributes = value;
    }

    @Override
    public void nullify() {
        symbol = null;
        orderId = null;
        externalOrderId = null;
        correlationOrderId = null;
        parentOrderId = null;
        quoteId = null;
        partitionId = null;
        side = null;
        timeInForce = null;
        quantity = Decimal64Utils.NaN;
        account = null;
        clearingAccount = null;
        traderId = null;
        traderGroup = null;
        moduleKey = null;
        portfolioKey = null;
        reason = null;
        userData = null;
        attributes = null;
    }

    @Override
    public Order copyFrom(OrderInfo source) {
        symbol = copyText(symbol, source.getSymbol());
        orderId = copyText(orderId, source.getOrderId());
        externalOrderId = copyText(externalOrderId, source.getExternalOrderId());
        correlationOrderId = copyText(correlationOrderId, source.getCorrelationOrderId());
        parentOrderId = copyText(parentOrderId, source.getParentOrderId());
        quoteId = copyText(quoteId, source.getQuoteId());
        partitionId = copyText(partitionId, source.getPartitionId());
        side = source.getSide();
        timeInForce = source.getTimeInForce();
        quantity = source.getQuantity();
        account = copyText(account, source.getAccount());
        clearingAccount = copyText(clearingAccount, source.getClearingAccount());
        traderId = copyText(traderId, source.getTraderId());
        traderGroup = copyText(traderGroup, source.getTraderGroup());
        moduleKey = copyText(moduleKey, source.getModuleKey());
        portfolioKey = copyText(portfolioKey, source.getPortfolioKey());
        reason = copyText(reason, source.getReason());
        userData = copyText(userData, source.getUserData());
        attributes = copyOf(source.getAttributes());
        return this;
    }
}
