/*
 * Sorts limit orders best price first, and at equal price by lower sequence number first. Sells
 * sort by ascending price; for buys the price result is negated, so higher bids come first.
 */
package lansaren.quoteflow.matchingengine;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.matchingengine.interfaces.MEOrderInfo;
import lansaren.timebase.api.messages.trade.Side;

import java.util.Comparator;

class LimitOrdersComparator implements Comparator<MEOrderInfo> {


    @Override
    public int compare(MEOrderInfo o1, MEOrderInfo o2) {
        int x = 0;
        int coefficient = 1;
        // Side is read from o1 only, so both orders are expected on one side. For example, buys at
        // 101 and 100 give x = 1, times -1 = -1, so 101 sorts first.
        if (o1.getSide() == Side.BUY )
            coefficient = -1;
        if (Decimal64Utils.isGreater(o1.getPrice(), o2.getPrice()))
            x = 1;
        else if (Decimal64Utils.isLess(o1.getPrice(), o2.getPrice()))
            x = -1;
        if (x != 0)
            return x * coefficient;
        return Long.compare(o1.getSequenceNo(), o2.getSequenceNo());
    }
}
