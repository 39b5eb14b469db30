/*
 * Order book hook for the L1 simulator that fills the OrderExtension slot of each newly created
 * quote. It reads isLastOrderMy and userId from this object, and the simulator's
 * isCancelReplacedUpdate flag and orderReplacedEvent, so these must hold the new order's values
 * before the book creates its quote. It marks ownership, copies the client order id and seeds fill
 * statistics, then stores the quote as the simulator's lastQuote. Updates and removals leave the
 * slot untouched.
 */
package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.OrderBookQuoteInternal;
import lansaren.quoteflow.orderbook.interfaces.OrderBookExtensionProcessor;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import rtmath.containers.BinaryAsciiString;

class L1SimulatorExtensionProcessor implements OrderBookExtensionProcessor {
    boolean isLastOrderMy;
    BinaryAsciiString userId = new BinaryAsciiString();
    L1Simulator simulator;

    @Override
    public void onQuoteCreated(OrderBookQuote quote, PackageHeaderInfo message, BaseEntryInfo entry, Object[] customDataArray, int indexInCustomDataArray) {
        // Slots are created once and reused, so ownership and fill fields are reset below on every
        // creation.
        if(customDataArray[indexInCustomDataArray] == null){
            customDataArray[indexInCustomDataArray] = new OrderExtension(false, Decimal64Utils.ZERO, Decimal64Utils.ZERO);
        }
        OrderExtension customData = (OrderExtension)customDataArray[indexInCustomDataArray];
        customData.isOrderMy = false;
        if(isLastOrderMy) {
            customData.isOrderMy = true;
            if(customData.clientOrderId == null)
            {
                customData.clientOrderId = new BinaryAsciiString();
            }
            // clientOrderId is written only for own orders; other quotes keep whatever the reused
            // slot last held.
            BinaryArrayUtils.assign((BinaryAsciiString)customData.clientOrderId, userId);
        }

        if(!simulator.isCancelReplacedUpdate) {
            customData.averagePrice = Decimal64Utils.ZERO;
            customData.filledSize = Decimal64Utils.ZERO;
        }
        else {
            // On a cancel-replace the new quote starts with the cumulative quantity and average
            // price of the replaced order instead of zero.
            customData.filledSize = simulator.memoryPools.orderReplacedEvent.getCumulativeQuantity();
            customData.averagePrice = simulator.memoryPools.orderReplacedEvent.getAveragePrice();
            // A NaN average price is stored as zero, matching the default when there are no stats.
            if(Decimal64Utils.isNaN(customData.averagePrice)){
                customData.averagePrice = Decimal64Utils.ZERO;
            }
        }
        simulator.lastQuote = (OrderBookQuoteInternal)quote;
    }

    @Override
    public void onQuoteUpdated(OrderBookQuote quote, PackageHeaderInfo message, BaseEntryInfo entry, Object[] customDataArray, int indexInCustomDataArray) {

    }

    @Override
    public void onQuoteRemoved(OrderBookQuote quote, PackageHeaderInfo message, BaseEntryInfo entry, Object[] customDataArray, int indexInCustomDataArray) {

    }
}
