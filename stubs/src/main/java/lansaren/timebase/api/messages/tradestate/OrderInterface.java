// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): write view of the state of one order.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.util.collections.generated.ObjectArrayList;

public interface OrderInterface extends OrderInfo {
    void setSymbol(CharSequence value);

    void setOrderId(CharSequence value);

    void setExternalOrderId(CharSequence value);

    void setCorrelationOrderId(CharSequence value);

    void setParentOrderId(CharSequence value);

    void setQuoteId(CharSequence value);

    void setPartitionId(CharSequence value);

    void setSide(Side value);

    void setTimeInForce(TimeInForce value);

    void setQuantity(@Decimal long value);

    void setAccount(CharSequence value);

    void setClearingAccount(CharSequence value);

    void setTraderId(CharSequence value);

    void setTraderGroup(CharSequence value);

    void setModuleKey(CharSequence value);

    void setPortfolioKey(CharSequence value);

    void setReason(CharSequence value);

    void setUserData(CharSequence value);

    void setAttributes(ObjectArrayList<CustomAttributeInfo> value);

    /** Unsets every field. */
    void nullify();

    /** Copies every field; strings and attributes are copied, not shared. */
    OrderInterface copyFrom(OrderInfo source);
}
