/*
 * Order book hook for the main simulator that fills the OrderExtension slot of each newly created
 * quote from values staged in this object's fields. These fields must hold the incoming order's
 * values before the book creates its quote. Fill statistics come from the simulator's
 * orderExtensionsFilledSize and orderExtensionsAveragePrice when needWritePreviousStats is set,
 * and are zero otherwise. The created quote is then stored as the simulator's lastQuote. Updates
 * and removals leave the slot untouched.
 */
package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.OrderBookQuoteInternal;
import lansaren.quoteflow.orderbook.interfaces.OrderBookExtensionProcessor;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.BinaryAsciiString;

class SimulatorExtensionProcessor implements OrderBookExtensionProcessor {
    boolean isLastOrderMy;
    boolean isStopLimit = false;
    boolean isPostOnly = false;
    TimeInForce timeInForce = null;
    long expireTime = 0;
    @Decimal long secondaryPrice;
    BinaryAsciiString clientOrderId = new BinaryAsciiString();
    BinaryAsciiString traderId = new BinaryAsciiString();
    long targetId;
    long senderId;
    Simulator simulator;
    ObjectArrayList<CustomAttributeInfo> attributes = new ObjectArrayList<>();


    @Override
    public void onQuoteCreated(OrderBookQuote quote, PackageHeaderInfo message, BaseEntryInfo entry, Object[] customDataArray, int indexInCustomDataArray) {
        if(customDataArray[indexInCustomDataArray] == null){
            customDataArray[indexInCustomDataArray] = new OrderExtension(false, Decimal64Utils.ZERO, Decimal64Utils.ZERO);
        }
        OrderExtension customData = (OrderExtension)customDataArray[indexInCustomDataArray];
        // Identity fields are written only for own orders; for any other quote only isOrderMy is
        // cleared, and the reused slot keeps its previous ids.
        if(isLastOrderMy) {
            customData.isOrderMy = true;

            BinaryArrayUtils.assign((BinaryAsciiString)customData.clientOrderId, clientOrderId);
            customData.senderId = senderId;
            customData.targetId = targetId;
            BinaryArrayUtils.assign(customData.traderId, traderId);
        }
        else {
            customData.isOrderMy = false;
        }

        if(!simulator.needWritePreviousStats) {
            customData.filledSize = Decimal64Utils.ZERO;
            customData.averagePrice = Decimal64Utils.ZERO;
        }
        else {
            customData.filledSize = simulator.orderExtensionsFilledSize;
            customData.averagePrice = simulator.orderExtensionsAveragePrice;
            // A NaN average price becomes zero, the same value used when there are no previous
            // stats.
            if(Decimal64Utils.isNaN(customData.averagePrice)){
                customData.averagePrice = Decimal64Utils.ZERO;
            }
        }

        // Order flags, expiry, secondary price and time in force are copied for every quote,
        // whether it is the user's or not.
        customData.isPostOnly = isPostOnly;
        customData.isStopLimit = isStopLimit;
        customData.expireTime = expireTime;
        customData.secondaryPrice = secondaryPrice;
        customData.timeInForce = timeInForce;
        // The slot gets its own list on first use and is refilled by clear then addAll, so later
        // edits to the staged list do not reach quotes already created, while the attribute
        // objects themselves are shared. Example: a staged list of [a, b] turns a slot holding [c]
        // into [a, b].
        if(customData.attributes == null)
            customData.attributes = new ObjectArrayList<>(attributes);
        customData.attributes.clear();
        customData.attributes.addAll(attributes);
        simulator.lastQuote = (OrderBookQuoteInternal)quote;
    }

    @Override
    public void onQuoteUpdated(OrderBookQuote quote, PackageHeaderInfo message, BaseEntryInfo entry, Object[] customDataArray, int indexInCustomDataArray) {
    }

    @Override
    public void onQuoteRemoved(OrderBookQuote quote, PackageHeaderInfo message, BaseEntryInfo entry, Object[] customDataArray, int indexInCustomDataArray) {
    }
}
