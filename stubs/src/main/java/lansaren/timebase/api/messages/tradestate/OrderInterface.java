// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): write view of the state of one order.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.util.collections.generated.ObjectArrayList;

public interface OrderInterface extends OrderInfo {
    void setSymbol(CharSequence value);

    void nullifySymbol();

    void setOrderId(CharSequence value);

    void nullifyOrderId();

    void setExternalOrderId(CharSequence value);

    void nullifyExternalOrderId();

    void setCorrelationOrderId(CharSequence value);

    void nullifyCorrelationOrderId();

    void setParentOrderId(CharSequence value);

    void nullifyParentOrderId();

    void setQuoteId(CharSequence value);

    void nullifyQuoteId();

    void setPartitionId(CharSequence value);

    void nullifyPartitionId();

    void setSide(Side value);

    void nullifySide();

    void setTimeInForce(TimeInForce value);

    void nullifyTimeInForce();

    void setQuantity(@Decimal long value);

    void nullifyQuantity();

    void setAccount(CharSequence value);

    void nullifyAccount();

    void setClearingAccount(CharSequence value);

    void nullifyClearingAccount();

    void setTraderId(CharSequence value);

    void nullifyTraderId();

    void setTraderGroup(CharSequence value);

    void nullifyTraderGroup();

    void setModuleKey(CharSequence value);

    void nullifyModuleKey();

    void setPortfolioKey(CharSequence value);

    void nullifyPortfolioKey();

    void setReason(CharSequence value);

    void nullifyReason();

    void setUserData(CharSequence value);

    void nullifyUserData();

    void setAttributes(ObjectArrayList<CustomAttributeInfo> value);

    void nullifyAttributes();

    /** Unsets every field. */
    void nullify();

    /** Copies every field; strings and attributes are copied, not shared. */
    OrderInterface copyFrom(OrderInfo source);
}
