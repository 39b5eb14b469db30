// Stand-in for the outside package lansaren.timebase.api.messages.tradestate (not served by any registry): read view of the state of one order.
package lansaren.timebase.api.messages.tradestate;

import com.epam.deltix.dfp.Decimal;
import lansaren.timebase.api.messages.common.ApiMessageInfo;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.util.collections.generated.ObjectArrayList;

public interface OrderInfo extends ApiMessageInfo {
    CharSequence getSymbol();

    boolean hasSymbol();

    CharSequence getOrderId();

    boolean hasOrderId();

    CharSequence getExternalOrderId();

    boolean hasExternalOrderId();

    CharSequence getCorrelationOrderId();

    boolean hasCorrelationOrderId();

    CharSequence getParentOrderId();

    boolean hasParentOrderId();

    CharSequence getQuoteId();

    boolean hasQuoteId();

    CharSequence getPartitionId();

    boolean hasPartitionId();

    Side getSide();

    TimeInForce getTimeInForce();

    @Decimal long getQuantity();

    CharSequence getAccount();

    boolean hasAccount();

    CharSequence getClearingAccount();

    boolean hasClearingAccount();

    CharSequence getTraderId();

    boolean hasTraderId();

    CharSequence getTraderGroup();

    boolean hasTraderGroup();

    CharSequence getModuleKey();

    boolean hasModuleKey();

    CharSequence getPortfolioKey();

    boolean hasPortfolioKey();

    CharSequence getReason();

    boolean hasReason();

    CharSequence getUserData();

    boolean hasUserData();

    ObjectArrayList<CustomAttributeInfo> getAttributes();

    boolean hasAttributes();
}
