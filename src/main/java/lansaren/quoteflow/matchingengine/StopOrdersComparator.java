/*
 * Sorts stop orders by price in the opposite direction to limit orders: buys ascending, sells
 * descending, and ties by lower sequence number first.
 */
package lansaren.quoteflow.matchingengine;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.matchingengine.interfaces.MEOrderInfo;
import lansaren.timebase.api.messages.trade.Side;

import java.util.Comparator;

class StopOrdersComparator implements Comparator<MEOrderInfo> {

    @Override
    public int compare(MEOrderInfo o1, MEOrderInfo o2) {
        int x = 0;
        // Side is read from o1 only. For example, buy stops at 100 and 101 give x = -1, times 1 =
        // -1, so 100 sorts first.
        int coefficient = -1;
        if (o1.getSide() == Side.BUY )
            coefficient = 1;
        if (Decimal64Utils.isGreater(o1.getPrice(), o2.getPrice()))
            x = 1;
        else if (Decimal64Utils.isLess(o1.getPrice(), o2.getPrice()))
            x = -1;
        if (x != 0)
            return x * coefficient;
        return Long.compare(o1.getSequenceNo(), o2.getSequenceNo());
    }
}
