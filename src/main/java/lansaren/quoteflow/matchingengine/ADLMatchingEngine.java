package lansaren.quoteflow.matchingengine;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.matchingengine.interfaces.MEOrderInfo;
import lansaren.quoteflow.matchingengine.interfaces.MatchingEngine;
import lansaren.quoteflow.matchingengine.interfaces.SelfTradingMode;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.quoteflow.utils.EntryType;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.trade.AggressorIndicator;
import lansaren.timebase.api.messages.trade.CancelType;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEntryRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiEventInfo;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.BookResetEntryInfo;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.generated.ObjectList;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.Heap;
import rtmath.containers.HeapHelper;
import rtmath.containers.HeapWithDictionary;
import rtmath.containers.MutableString;
import rtmath.containers.ObjObjPair;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

/**
 *
 * This matching engine applies Auto-Deleveraging algorithm.
 *
 * If limit order can be fully filled with current book, it is filled, otherwise a part of liquidation orders (based on bankruptcy PNL)
 * is filled. The opposite counterparties are ranked (sorted) based on value of “profit / loss percentage” * “leverage”.  The
 * counterparties with the highest profits with the highest levels of leverage receive auto-deleveraged trades first. This ranking
 * determines the position that takes the other side of the liquidation order if there is not enough liquidity on the order book.
 *
 */
public class ADLMatchingEngine implements MatchingEngine {

    /**
     * Eight random chars, each with a code from 1 to 126, appended to every client order id before
     * the hex source id. The result is the key used by orders and by all four heaps, so the same
     * client id sent from two sources gets two different keys.
     */
    private BinaryAsciiString uniqueUUID = new BinaryAsciiString();
    /**
     * Callback registered with every GTD or DAY breakpoint added to the time provider, with the
     * order itself as the payload.
     */
    private ADLConsumer GTDConsumer = new ADLConsumer(this);

    /**
     * Listeners for market-data packages and for order events. notifyConsumers calls them in list
     * order and keeps one failing listener from stopping the rest.
     */
    private ArrayList<Consumer<PackageHeaderInfo>> marketConsumers = new ArrayList<>();
    private ArrayList<Consumer<OrderEventInfo>> orderEventConsumers = new ArrayList<>();

    /**
     * Holds every resting limit order and every pending stop order by internal key. Market orders
     * and triggered stops are never stored here. The duplicate-id checks for new and replace
     * requests look here.
     */
    private ObjectToObjectHashMap<BinaryAsciiString, MEOrder> orders = new ObjectToObjectHashMap<>();
    /**
     * The limit heaps hold resting orders and are matched from their top. The stop heaps hold
     * untriggered stops, and execStopOrders tests their top. The dictionary part finds an order by
     * internal key so it can be removed from the middle.
     */
    private HeapWithDictionary<MEOrderInfo, BinaryAsciiString>
            limitOrdersAsk, limitOrdersBid, stopOrdersAsk, stopOrdersBid;
    /**
     * Builds the outgoing order events. Callers fill one of its event fields and send it through
     * sendOrderEvent before filling the next.
     */
    private TradeEventsEmitter eventsEmitter;

    @Decimal
    private long totalSizeAsk = Decimal64Utils.ZERO, totalSizeBid = Decimal64Utils.ZERO;

    private CharSequence symbol;
    private LogProcessor logger;
    private TimeProvider timeProvider;
    /**
     * Shared request object. initStopLimit refills it so that a triggered stop-limit can go
     * through processLimitOrder like a new limit request.
     */
    private OrderNewRequest stopLimitOrder;


    //Shared buffers taken from QFMatchingEnginePools
    private APMemoryManager<MEOrder> ordersMemoryManager;
    /**
     * Collects the L3 inserts, updates, cancels and trade entries produced during one call.
     * sendMarketDataEvent sends it and then clears it.
     */
    private ExtendedPackageHeader packageHeader;
    /**
     * Separate header for getSnapshot, so that building a snapshot never mixes with the pending
     * incremental entries.
     */
    private ExtendedPackageHeader snapshotHeader;
    /**
     * Scratch text for log lines. It is cleared before each use, so a message is only valid until
     * the next log call.
     */
    private MutableString logBuilder;
    private StringBuilder stringBuilderForRequests;
    private MutableString tempMutableString;
    /**
     * Scratch key buffers, each reassigned before use. orderId serves new, replace and correct
     * requests; originalOrderId serves cancels and replaces; orderStatusRequestOrderId serves
     * getOrderStatus; relatedOrderKey serves removeRelatedOrder.
     */
    private BinaryAsciiString originalOrderId,
            orderId, orderStatusRequestOrderId, relatedOrderKey;
    /**
     * Counts sendRequest calls. The current count is stamped on every order created during that
     * call, so all orders born from one request share a value.
     */
    private long timer = 0;
    /**
     * Stamped on every market-data entry and snapshot reset this engine produces.
     */
    private long exchangeId;
    /**
     * Starts as PREVENT_SELF_TRADING. Only that value changes matching, in execNewOrder.
     */
    private SelfTradingMode selfTradingMode;

    //For DFS in canKillOrFill
    @Decimal private long remainingSizeForDFS;
    private Side sideForDFS;
    /**
     * Storage array of the limit heap being searched; the children of slot i are at slots 2i+1 and
     * 2i+2.
     */
    private Object[] heapArrayForDFS;
    @Decimal private long priceForDFS;
    /**
     * Only slots below this count hold orders; higher slots are treated as absent children.
     */
    private long heapCountForDFS;


    /**
     * True while a listener runs. sendRequest throws when it is set, so no request can enter the
     * engine from inside one of its own events.
     */
    private boolean isOnCallback = false;

    /**
     * 86,400,000 milliseconds. DAY expiry is rounded up to a multiple of this value.
     */
    private static long MILLISECOND_IN_DAY = 1000 * 60 * 60 * 24;
    /**
     * Custom-attribute keys that findTag looks up in order requests: the related order id, and the
     * average open price that getRank reads.
     */
    private static long RELATED_ORDERID_TAG = 1384;
    private static long AVERAGE_OPEN_PRICE_TAG = 1383;

    /**
     * Takes the scratch buffers and headers from pools, stamps the symbol on both headers, builds
     * the four heaps from the two comparators and draws the random key suffix. Self-trading
     * prevention is on until changed.
     */
    public ADLMatchingEngine(CharSequence symbol,
                             long exchangeId,
                             TimeProvider timeProvider,
                             long sourceId,
                             Comparator<MEOrderInfo> limitComparator,
                             Comparator<MEOrderInfo> stopComparator,
                             QFMatchingEnginePools pools) {
        this.symbol = symbol;
        this.selfTradingMode = SelfTradingMode.PREVENT_SELF_TRADING;
        this.timeProvider = timeProvider;
        this.exchangeId = exchangeId;
        this.eventsEmitter = new TradeEventsEmitter(symbol, exchangeId, timeProvider, sourceId);
        this.ordersMemoryManager = pools.ordersMemoryManager;
        this.packageHeader = pools.packageHeader;
        this.snapshotHeader = pools.snapshotHeader;
        this.logBuilder = pools.logBuilder;
        this.stringBuilderForRequests = pools.stringBuilderForRequests;
        this.tempMutableString = pools.tempMutableString;
        this.originalOrderId = pools.originalOrderId;
        this.orderId = pools.orderId;
        this.orderStatusRequestOrderId = pools.orderStatusRequestOrderId;
        this.stopLimitOrder = pools.stopLimitRequest;
        this.relatedOrderKey = pools.tempOrderId;

        pools.packageHeader.setSymbol(symbol);
        pools.snapshotHeader.setSymbol(symbol);
        limitOrdersAsk = new HeapWithDictionary<>(limitComparator);
        limitOrdersBid = new HeapWithDictionary<>(limitComparator);
        stopOrdersAsk = new HeapWithDictionary<>(stopComparator);
        stopOrdersBid = new HeapWithDictionary<>(stopComparator);
        // nextInt(126) returns 0 to 125, so the added one gives codes 1 to 126 and never a zero
        // char.
        Random random = new Random();
        for (int i = 0; i < 8; ++i)
            uniqueUUID.append((char)(random.nextInt(126) + 1));
    }

    /**
     * Builds a new pools object for this engine instead of taking one from the caller.
     */
    public ADLMatchingEngine(CharSequence symbol,
                             long exchangeId,
                             TimeProvider timeProvider,
                             long sourceId,
                             Comparator<MEOrderInfo> limitComparator,
                             Comparator<MEOrderInfo> stopComparator) {
        this(symbol,
                exchangeId,
                timeProvider,
                sourceId,
                limitComparator,
                stopComparator,
                new QFMatchingEnginePools());
    }

    /**
     * Uses the default limit and stop comparators and a new pools object.
     */
    public ADLMatchingEngine(CharSequence symbol,
                             long exchangeId,
                             TimeProvider timeProvider,
                             long sourceId) {
        this(symbol,
                exchangeId,
                timeProvider,
                sourceId,
                new LimitOrdersComparator(),
                new StopOrdersComparator());
    }

    /**
     * Uses the default comparators together with the caller's pools.
     */
    public ADLMatchingEngine(CharSequence symbol,
                             long exchangeId,
                             TimeProvider timeProvider,
                             long sourceId,
                             QFMatchingEnginePools pools) {
        this(symbol,
                exchangeId,
                timeProvider,
                sourceId,
                new LimitOrdersComparator(),
                new StopOrdersComparator(),
                pools);
    }
    /**
     * One pair shared by both isValid overloads. Each eligibility check overwrites both halves
     * before calling contains.
     */
    ObjObjPair<OrderType, TimeInForce> objObjPairForValidation = new ObjObjPair<>();

    public ArrayList<ObjObjPair<OrderType, TimeInForce>> getEligibleOrderParameters() {
        return eligibleOrderParameters;
    }

    /**
     * Null, the starting value, turns the eligibility check off. Otherwise the order type derived
     * from each new or replace request, paired with its time in force, must be found in this list.
     */
    public void setEligibleOrderParameters(ArrayList<ObjObjPair<OrderType, TimeInForce>> eligibleOrderParameters) {
        this.eligibleOrderParameters = eligibleOrderParameters;
    }

    private ArrayList<ObjObjPair<OrderType, TimeInForce>> eligibleOrderParameters = null;



    /**
     * When true, stop triggers compare against the last prices from processBBOData instead of the
     * top of this engine's own limit heaps.
     */
    boolean useExternalFeedForStopOrders = false;

    /**
     * Last outside quotes from processBBOData. The infinities mean there is no quote on that side,
     * and the stop-trigger tests skip them. getRank also reads these prices as the fair price.
     */
    @Decimal long lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
    @Decimal long lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;

    public void setUseExternalFeedForStopOrders(boolean useExternalFeedForStopOrders) {
        this.useExternalFeedForStopOrders = useExternalFeedForStopOrders;
    }



    /**
     * Records the outside best ask and bid from L1 entries for stop triggers and ranking. Then, if
     * the outside feed is enabled, it fires stops and sends whatever market data they produced.
     */
    public void processBBOData(PackageHeaderInfo packageHeaderInfo) {
        // Only checked when assertions are enabled.
        assert(CharSequenceUtils.equals(packageHeaderInfo.getSymbol(), symbol));

        boolean wasAskSide = false;
        boolean wasBidSide = false;
        // Later entries overwrite earlier ones, so the last L1 price for each side in the package
        // wins.
        for (int i = 0; i < packageHeaderInfo.getEntries().size(); ++i) {
            BaseEntryInfo entry = packageHeaderInfo.getEntries().get(i);
            if (entry instanceof L1EntryInfo) {
                L1EntryInfo l1Entry = (L1EntryInfo)entry;
                if (l1Entry.getSide() == QuoteSide.ASK) {
                    lastAskPrice = l1Entry.getPrice();
                    wasAskSide = true;
                } else {
                    lastBidPrice = l1Entry.getPrice();
                    wasBidSide = true;
                }
            } else if (entry instanceof BookResetEntryInfo) {
                BookResetEntryInfo bookResetEntry = (BookResetEntryInfo)entry;
                // A LEVEL_ONE reset clears both sides to no quote. Resets for other data models
                // are ignored.
                if (bookResetEntry.getModelType() == DataModelType.LEVEL_ONE) {
                    lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
                    lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;
                }
            }
        }

        // A vendor snapshot describes the whole state, so a side missing from it has no quote. For
        // example, a snapshot carrying only an ask entry sets lastBidPrice to negative infinity.
        if (packageHeaderInfo.getPackageType() == PackageType.VENDOR_SNAPSHOT) {
            if (wasAskSide && !wasBidSide) {
                lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;
            } else if (wasBidSide && !wasAskSide) {
                lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
            }
        }

        // The new outside prices may have reached stop triggers, so the pending stops are tested
        // right away.
        if (useExternalFeedForStopOrders) {
            execStopOrders();
        }
        // Sends the entries the stop executions added. An empty header is not sent.
        if (packageHeader.getEntries().size() > 0)
            sendMarketDataEvent(packageHeader);
    }

    /**
     * Reports whether the opposite resting limit orders priced within the limit add up to at least
     * size, without changing the book. processLimitOrder uses it to expire an FOK order before any
     * fill happens.
     */
    private boolean canKillOrFill(@Decimal long price, @Decimal long size, Side side) {

        // Picks the opposite book: asks for a buy, bids for a sell. side is then switched to that
        // book's side, which the price tests below use.
        HeapWithDictionary<MEOrderInfo, BinaryAsciiString> heap = limitOrdersAsk;
        if (side == Side.BUY) {
            side = Side.SELL; // order side, not book side
        } else {
            side = Side.BUY;
            heap = limitOrdersBid;
        }

        Object[] orders = HeapHelper.getValues(heap);
        // When HeapHelper reports that the array is not in heap form, the orders are walked from
        // the last slot down, and the walk ends at the first price that does not cross. Otherwise
        // a depth-first walk over the heap tree is used.
        if (!HeapHelper.isHeap(heap)) {
            long remainingSize = size;
            for (int i = heap.getCount() - 1; i >= 0; --i) {
                MEOrder order = (MEOrder) orders[i];
                // On a bid book (side BUY), a bid below the sell limit does not cross. On an ask
                // book, an ask above the buy limit does not cross.
                if ((side == Side.BUY) ? Decimal64Utils.isLess(order.price, price) :
                        Decimal64Utils.isGreater(order.price, price)) {
                    return false;
                }
                remainingSize = Decimal64Utils.subtract(remainingSize, order.remainingQuantity);
                // Zero or below means enough crossing quantity has been found.
                if (Decimal64Utils.isLessOrEqual(remainingSize, Decimal64Utils.ZERO)) {
                    return true;
                }
            }
            return false;

        } else { // Not sorted array -> DFS

            // The inputs go into fields so that the recursion only has to carry the slot index.
            remainingSizeForDFS = size;
            heapCountForDFS = heap.getCount();
            priceForDFS = price;
            sideForDFS = side;
            heapArrayForDFS = orders;

            // Example: a sell FOK for 10 at 100 against bids 101x4 at the root, with 100x5 and
            // 99x8 as its children. The root leaves 6, the left child leaves 1, and the 99 child
            // is cut off, so the result is false.
            depthFirstSearchHeap(0);
            if (Decimal64Utils.isLessOrEqual(remainingSizeForDFS, Decimal64Utils.ZERO)) {
                return true;

            }
            return false;
        }
    }

    /**
     * Subtracts every crossing order in the heap tree from remainingSizeForDFS. It skips a whole
     * subtree as soon as its root does not cross, which relies on the heap order never putting a
     * child ahead of its parent in price.
     */
    private void depthFirstSearchHeap(int vertexIndex) {
        if (vertexIndex >= heapCountForDFS) {
            return;
        }

        MEOrder order = (MEOrder)heapArrayForDFS[vertexIndex];
        if (sideForDFS == Side.BUY) {
            if (Decimal64Utils.isLess(order.price, priceForDFS)) {
                return;
            }
        } else if (Decimal64Utils.isGreater(order.price, priceForDFS)) {
            return;
        }
        remainingSizeForDFS = Decimal64Utils.subtract(remainingSizeForDFS, order.remainingQuantity);
        if (Decimal64Utils.isGreater(remainingSizeForDFS, Decimal64Utils.ZERO)) {
            depthFirstSearchHeap((vertexIndex << 1) + 1);
        }

        // Checked again before visiting the right child, because the left subtree may already have
        // covered the size.
        if (Decimal64Utils.isGreater(remainingSizeForDFS, Decimal64Utils.ZERO)) {
            depthFirstSearchHeap((vertexIndex << 1) + 2);
        }
    }

    public SelfTradingMode getSelfTradingMode() {
        return selfTradingMode;
    }

    /**
     * Only PREVENT_SELF_TRADING changes matching. With it, execNewOrder stops at the first resting
     * order from the same trader.
     */
    public void setSelfTradingMode(SelfTradingMode selfTradingMode) {
        this.selfTradingMode = selfTradingMode;
    }

    @Override
    public void addOnMarketDataListener(Consumer<PackageHeaderInfo> onMarketDataListener) {
        marketConsumers.add(onMarketDataListener);
    }

    @Override
    public void removeOnMarketDataListener(Consumer<PackageHeaderInfo> onMarketDataListener) {
        // ArrayList.remove drops only the first entry equal to the listener.
        marketConsumers.remove(onMarketDataListener);
    }

    @Override
    public void correctOrder(CharSequence orderId,
                             long sourceId,
                             @Decimal long remainingQuantity,
                             @Decimal long cumulativeQuantity,
                             @Decimal long averagePrice)
    {
        // The remaining quantity must be finite and above zero, and the cumulative quantity finite
        // and not negative. The average price is taken as given. The order's fields and, for a
        // resting limit order, its side total change; no event is sent.
        if (Decimal64Utils.isInfinity(remainingQuantity)
                || Decimal64Utils.isNaN(remainingQuantity)
                || Decimal64Utils.isLessOrEqual(remainingQuantity, Decimal64Utils.ZERO)) {
            log(Severity.WARNING, null, "Incorrect remaining quantity. We can't correct remQty to this value");
            return;
        }

        if (Decimal64Utils.isInfinity(cumulativeQuantity)
                || Decimal64Utils.isNaN(cumulativeQuantity)
                || Decimal64Utils.isLess(cumulativeQuantity, Decimal64Utils.ZERO)) {
            log(Severity.WARNING, null, "Incorrect cumulative quantity. We can't correct cumQty to this value");
            return;
        }

        // Builds the key in the same form new orders were stored under: client id, engine suffix,
        // hex source id.
        BinaryArrayUtils.assign(this.orderId, orderId);
        this.orderId.append(uniqueUUID);
        this.orderId.appendFastHex(sourceId);

        MEOrder order = orders.get(this.orderId, null);
        if (order == null) {
            log(Severity.WARNING, null, "Unknown order. Can't correct it");
            return;
        }
        // Only limit orders count in the side totals, and the total moves by the difference.
        // Example: a buy corrected from 5 remaining to 8 adds 3 to totalSizeBid.
        if (order.orderType == OrderType.LIMIT) {
            if (order.side == Side.BUY)
                totalSizeBid = Decimal64Utils.add(totalSizeBid, Decimal64Utils.subtract(remainingQuantity, order.remainingQuantity));
            else
                totalSizeAsk = Decimal64Utils.add(totalSizeAsk, Decimal64Utils.subtract(remainingQuantity, order.remainingQuantity));
        }
        // Price and heap position are left unchanged. The new values only show in later fills,
        // events and related-order sizing.
        order.averagePrice = averagePrice;
        order.cumulativeQuantity = cumulativeQuantity;
        order.remainingQuantity = remainingQuantity;
    }

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    /**
     * Calls each listener in list order with the same context. The INFO log line is written only
     * when minSeverity is exactly INFO.
     */
    private <T> void notifyConsumers(ArrayList<Consumer<T>> consumersList, T context)
    {
        if (minSeverity == Severity.INFO)
        {
            if (context instanceof PackageHeaderInfo) {
                log(Severity.INFO, null, logBuilder.clear().append("QFMatchingEngine send event: ")
                        .append(((PackageHeaderInfo)context).toString(stringBuilderForRequests)));
            } else if (context instanceof TradeApiEventInfo) {
                log(Severity.INFO, null, logBuilder.clear().append("You send request to QFMatchingEngine: ")
                        .append(((TradeApiEventInfo)context).toString(stringBuilderForRequests)));
            }
        }

        for (int i = 0; i < consumersList.size(); ++i)
        {
            Consumer<T> consumer = consumersList.get(i);
            // The flag is cleared on both paths, so a listener that throws does not lock out later
            // requests. The error is logged and the remaining listeners still receive the event.
            try
            {
                isOnCallback = true;
                consumer.accept(context);
                isOnCallback = false;
            } catch (Throwable e) {
                isOnCallback = false;
                LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(),exchangeId, timeProvider.getCurrentTime(), null, (short) -1, "error in event's processing");
                log(Severity.ERROR, e, logBuilder);
            }
        }
    }

    private void sendOrderEvent(OrderEventInfo orderEventInfo) {
        notifyConsumers(orderEventConsumers,orderEventInfo);
    }

    /**
     * Stamps the current time and INCREMENTAL_UPDATE on the header, sends it, then clears it so
     * the next call starts with no entries. Listeners can only rely on the header's content during
     * their own call.
     */
    private void sendMarketDataEvent(ExtendedPackageHeader packageHeaderInfo)
    {
        packageHeaderInfo.setTimeStampMs(timeProvider.getCurrentTime());
        packageHeaderInfo.setPackageType(PackageType.INCREMENTAL_UPDATE);
        notifyConsumers(marketConsumers,packageHeaderInfo);
        packageHeaderInfo.clear();
    }

    /**
     * Does nothing until setLogger is called. The severity is passed on as given and is not
     * filtered here.
     */
    private void log(Severity severity, Throwable e, CharSequence str) {
        if (logger != null) {
            logger.onLogEvent(this, severity, e, str);
        }
    }

    /**
     * The reject carries the current status of the original order: REJECTED when the id is missing
     * or the order is unknown.
     */
    private void sendCancelReplaceReject(OrderReplaceRequestInfo cancelReplaceRequest, int vendorReason,
                                         int lansarenReason, MutableString text) {
        eventsEmitter.fillOrderReplaceRejectEvent(
                cancelReplaceRequest.getOriginalOrderId(),
                cancelReplaceRequest.getOrderId(),
                cancelReplaceRequest.getSourceId(),
                vendorReason,
                lansarenReason,
                text,
                cancelReplaceRequest.getTraderId(),
                cancelReplaceRequest.getAccount(),
                getOrderStatus(cancelReplaceRequest.getOriginalOrderId(), cancelReplaceRequest.getSourceId())
        );
        sendOrderEvent(eventsEmitter.cancelReplaceRejectEvent);
    }

    /**
     * Looks up the original order by internal key. A null id or no live order gives REJECTED;
     * otherwise the order's own status is returned.
     */
    private OrderStatus getOrderStatus(CharSequence originalOrderId, long sourceId) {
        if (originalOrderId == null) {
            return OrderStatus.REJECTED;
        }
        orderStatusRequestOrderId.assign(originalOrderId);
        orderStatusRequestOrderId.append(uniqueUUID);
        orderStatusRequestOrderId.appendFastHex(sourceId);
        MEOrder meOrder = orders.get(orderStatusRequestOrderId, null);
        if (meOrder == null) {
            return OrderStatus.REJECTED;
        }
        return meOrder.getOrderStatus();
    }

    private void sendCancelReject(OrderCancelRequestInfo cancelRequest, int vendorReason, int lansarenReason,
                                  MutableString text) {
        eventsEmitter.fillOrderCancelRejectEvent(
                cancelRequest.getRequestId(),
                cancelRequest.getOrderId(),
                cancelRequest.getSourceId(),
                vendorReason,
                lansarenReason,
                text,
                cancelRequest.getTraderId(),
                cancelRequest.getAccount()
        );
        sendOrderEvent(eventsEmitter.cancelRejectEvent);
    }

    private void rejectNewOrder(OrderNewRequestInfo newOrder, int vendorReason, int lansarenReason,
                                MutableString text) {
        eventsEmitter.fillOrderRejectEvent(
                newOrder.getOrderId(), newOrder.getSourceId(), vendorReason, lansarenReason, text,
                newOrder.getTraderId(),
                newOrder.getAccount());
        sendOrderEvent(eventsEmitter.orderRejectedEvent);
    }

    /**
     * Runs the checks in a fixed order and sends one reject, with a vendor and an engine reason
     * code, for the first check that fails. True means the request may be processed.
     */
    private boolean isValid(OrderNewRequestInfo newOrderSingleModel) {
        if (!newOrderSingleModel.hasSide())
        {
            rejectNewOrder(newOrderSingleModel, 11, 10,tempMutableString.assign("NewOrder is missing Side."));
            return false;
        }

        // Both zero and negative quantities are rejected here.
        if (!newOrderSingleModel.hasQuantity() ||
                Decimal64Utils.isLessOrEqual(newOrderSingleModel.getQuantity(), Decimal64Utils.ZERO))
        {
            rejectNewOrder(newOrderSingleModel, 13, 1, tempMutableString.assign("NewOrder is missing Quantity or Quantity is negative."));
            return false;
        }

        if (!newOrderSingleModel.hasSymbol())
        {
            rejectNewOrder(newOrderSingleModel, 1, 2, tempMutableString.assign("NewOrder is missing Symbol"));
            return false;
        }
        if (!newOrderSingleModel.hasOrderId())
        {
            rejectNewOrder(newOrderSingleModel, 11, 0, tempMutableString.assign("NewOrder is missing OrderId"));
            return false;
        }
        if (!newOrderSingleModel.hasTraderId())
        {
            rejectNewOrder(newOrderSingleModel, 11, 0, tempMutableString.assign("NewOrder is missing TraderId"));
            return false;
        }
        // Only these five time-in-force values pass.
        if (newOrderSingleModel.getTimeInForce() != TimeInForce.DAY
                && newOrderSingleModel.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL
                && newOrderSingleModel.getTimeInForce() != TimeInForce.GOOD_TILL_DATE
                && newOrderSingleModel.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL
                && newOrderSingleModel.getTimeInForce() != TimeInForce.FILL_OR_KILL)
        {
            rejectNewOrder(newOrderSingleModel, 0, 4, tempMutableString.assign(
                    "QFMatchingEngine supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE and IMMEDIATE_OR_CANCEL and FILL_OR_KILL orders"));
            return false;
        }

        if (eligibleOrderParameters!=null)
        {
            // The order type is derived from which prices are present, with a stop price plus a
            // limit price meaning STOP_LIMIT. The request's own order-type field is not read here.
            objObjPairForValidation.setSecond(newOrderSingleModel.getTimeInForce());
            if (newOrderSingleModel.hasLimitPrice() && newOrderSingleModel.hasStopPrice())
                objObjPairForValidation.setFirst(OrderType.STOP_LIMIT);
            else if (newOrderSingleModel.hasLimitPrice())
                objObjPairForValidation.setFirst(OrderType.LIMIT);
            else if (newOrderSingleModel.hasStopPrice())
                objObjPairForValidation.setFirst(OrderType.STOP);
            else
                objObjPairForValidation.setFirst(OrderType.MARKET);

            // contains relies on the pair type's equals, comparing against the shared,
            // just-overwritten pair.
            if (!eligibleOrderParameters.contains(objObjPairForValidation)){
                rejectNewOrder(newOrderSingleModel, 0, 6, tempMutableString.assign(
                        "QFMatchingEngine supports only OrderType/TimeInForce parameters from eligible list"));
                return false;
            }


        }

        // Mismatches in symbol and exchange id are only caught when assertions are enabled.
        assert(CharSequenceUtils.equals(symbol, newOrderSingleModel.getSymbol()));
        assert(newOrderSingleModel.getExchangeId() == exchangeId);

        return true;
    }

    /**
     * Only symbol and order id are required. Whether the order exists is checked later, in
     * processCancelRequest.
     */
    private boolean isValid(OrderCancelRequestInfo cancelRequest) {
        if (!cancelRequest.hasSymbol()) {
            sendCancelReject(cancelRequest, 99, 2,
                    tempMutableString.assign("CancelRequest is missing field Symbol."));
            return false;
        }
        if (!cancelRequest.hasOrderId()) {
            sendCancelReject(cancelRequest, 99, 0,
                    tempMutableString.assign("CancelRequest is missing OriginalOrderId"));
            return false;
        }
        assert(CharSequenceUtils.equals(symbol, cancelRequest.getSymbol()));
        return true;
    }

    /**
     * Same checks as a new order, plus both the new and the original id; quantity is checked first
     * here. One replace reject is sent for the first failure.
     */
    private boolean isValid(OrderReplaceRequestInfo cancelReplaceRequest) {
        if (!cancelReplaceRequest.hasQuantity() ||
                Decimal64Utils.isLessOrEqual(cancelReplaceRequest.getQuantity(), Decimal64Utils.ZERO)) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 1,
                    tempMutableString.assign("CancelReplaceRequest is missing Quantity or Quantity is negative"));

            return false;
        }

        if (!cancelReplaceRequest.hasSymbol()) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 2,
                    tempMutableString.assign("CancelReplaceRequest is missing Symbol"));
            return false;
        }

        if (!cancelReplaceRequest.hasOriginalOrderId() || !cancelReplaceRequest.hasOrderId()) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 0,
                    tempMutableString.assign("CancelReplaceRequest is missing OrderId or OriginalOrderId"));
            return false;
        }

        if (!cancelReplaceRequest.hasTraderId()) {
            sendCancelReplaceReject(cancelReplaceRequest, 11, 0,
                    tempMutableString.assign("CancelReplaceRequest is missing TraderId"));
            return false;
        }

        if (!cancelReplaceRequest.hasSide())
        {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 7,
                    tempMutableString.assign("CancelReplaceRequest is missing Side"));
            return false;
        }
        if (cancelReplaceRequest.getTimeInForce() != TimeInForce.DAY
                && cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL
                && cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_DATE
                && cancelReplaceRequest.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL
                && cancelReplaceRequest.getTimeInForce() != TimeInForce.FILL_OR_KILL)
        {
            sendCancelReplaceReject(cancelReplaceRequest, 0, 4, tempMutableString.assign(
                    "QFMatchingEngine supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE and IMMEDIATE_OR_CANCEL and FILL_OR_KILL orders"));
            return false;
        }

        // Eligibility is derived from the replacement's own prices, exactly as for a new order.
        if (eligibleOrderParameters!=null)
        {
            objObjPairForValidation.setSecond(cancelReplaceRequest.getTimeInForce());
            if (cancelReplaceRequest.hasLimitPrice() && cancelReplaceRequest.hasStopPrice())
                objObjPairForValidation.setFirst(OrderType.STOP_LIMIT);
            else if (cancelReplaceRequest.hasLimitPrice())
                objObjPairForValidation.setFirst(OrderType.LIMIT);
            else if (cancelReplaceRequest.hasStopPrice())
                objObjPairForValidation.setFirst(OrderType.STOP);
            else
                objObjPairForValidation.setFirst(OrderType.MARKET);

            if (!eligibleOrderParameters.contains(objObjPairForValidation)){
                sendCancelReplaceReject(cancelReplaceRequest, 0, 6, tempMutableString.assign(
                        "QFMatchingEngine supports only OrderType/TimeInForce parameters from eligible list"));
                return false;
            }
        }

        assert(CharSequenceUtils.equals(symbol, cancelReplaceRequest.getSymbol()));
        assert(cancelReplaceRequest.getExchangeId() == exchangeId);

        return true;
    }

    /**
     * Linear scan in which the first attribute with the key wins. A null list or a missing key
     * gives null.
     */
    CharSequence findTag(long tag, ObjectList<CustomAttributeInfo> list)
    {
        if (list == null) {
            return null;
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey() == tag) {
                return list.get(i).getValue();
            }
        }

        return null;
    }

    /**
     * Entry point for all order requests. It stamps timer, refuses re-entry from a callback,
     * validates and processes the request, then sends all market-data entries the request produced
     * as one package.
     */
    @Override
    public void sendRequest(TradeApiRequestInfo request)
    {
        // Incremented before validation, so a rejected request also uses up a value.
        ++timer;
        if (minSeverity == Severity.INFO)
            log(Severity.INFO, null, logBuilder.clear().append("You send request to QFMatchingEngine: ")
                    .append(request.toString(stringBuilderForRequests)));

        // Tested after the INFO log, so a refused request is still logged before the exception.
        if (isOnCallback) {
            throw new RuntimeException("You try send request from callback. We don't support this");
        }

        if (request instanceof OrderNewRequestInfo) {
            OrderNewRequestInfo newOrderSingleModel = (OrderNewRequestInfo) request;

            if (!isValid(newOrderSingleModel)) {
                return;
            }

            processNewOrder(newOrderSingleModel);


        } else if (request instanceof OrderCancelRequestInfo) {
            OrderCancelRequestInfo cancelRequest = (OrderCancelRequestInfo) request;

            if (!isValid(cancelRequest)) {
                return;
            }

            processCancelRequest(cancelRequest);

        } else if (request instanceof OrderReplaceRequestInfo) {
            OrderReplaceRequestInfo cancelReplaceRequest = (OrderReplaceRequestInfo) request;

            if (!isValid(cancelReplaceRequest)) {
                return;
            }

            processCancelReplaceRequest(cancelReplaceRequest);
        }

        // One package per request, sent after all trades, inserts and cancels, including those of
        // any stops it triggered. Requests of other types fall through every branch and only reach
        // this flush.
        if (packageHeader.getEntries().size() > 0)
            sendMarketDataEvent(packageHeader);
    }

    /**
     * Removal that is not an execution, so it also publishes an L3 CANCEL.
     */
    private MEOrder removeOrder(BinaryAsciiString originalOrderId) {
        return removeOrder(originalOrderId, false);
    }

    /**
     * Takes the order out of the map, deletes its GTD breakpoint, and removes it from its heap
     * and, for a limit order, from its side total. It returns the order without freeing it; the
     * caller frees it through ordersMemoryManager. An unknown key gives null.
     */
    private MEOrder removeOrder(BinaryAsciiString originalOrderId, boolean isExecution) {
        MEOrder order = orders.remove(originalOrderId, null);
        if (order == null)
            return null;
        if (order.isGTD)
            timeProvider.deleteBreakPoint(order.GTDIndexInTimeProvider);
        if (order.orderType == OrderType.LIMIT) {
            if (order.side == Side.BUY) {
                // Subtracts the remaining quantity as it is now. matchOrders removes a filled
                // order at zero remaining and takes the fill off the total itself.
                totalSizeBid = Decimal64Utils.subtract(totalSizeBid, order.remainingQuantity);
                limitOrdersBid.remove(originalOrderId);
            } else {
                totalSizeAsk = Decimal64Utils.subtract(totalSizeAsk, order.remainingQuantity);
                limitOrdersAsk.remove(originalOrderId);
            }
            // Execution removals skip the CANCEL entry, because the trade entry already reports
            // the fill.
            if (!isExecution) {
                PackageHeaderFillerUtil.addL3EntryUpdate(
                        packageHeader,
                        order.orderId,
                        exchangeId,
                        order.price,
                        order.remainingQuantity,
                        PackageHeaderFillerUtil.orderToQuoteSide(order.side),
                        QuoteUpdateAction.CANCEL
                );
            }
        }
        else if (order.orderType == OrderType.STOP || order.orderType == OrderType.STOP_LIMIT) {
            // Stop orders are not on the published book, so removing one touches neither the
            // market data nor the totals.
            if (order.side == Side.BUY)
                stopOrdersBid.remove(originalOrderId);
            else
                stopOrdersAsk.remove(originalOrderId);
        }
        return order;
    }


    private void processCancelRequest(OrderCancelRequestInfo cancelRequestInfo) {
        processCancelRequest(cancelRequestInfo, CancelType.GENERAL);
    }

    /**
     * Cancels by internal key. The order leaves the book with an L3 CANCEL, a cancel event reports
     * its remaining and filled amounts, any related order is cancelled too, and pending stops are
     * re-tested.
     */
    private void processCancelRequest(OrderCancelRequestInfo cancelRequest, CancelType cancelType) {
        BinaryArrayUtils.assign(originalOrderId, cancelRequest.getOrderId());
        originalOrderId.append(uniqueUUID);
        originalOrderId.appendFastHex(cancelRequest.getSourceId());
        // An unknown or already removed id gets a cancel reject that quotes the client id.
        if (!orders.containsKey(originalOrderId)) {
            sendCancelReject(cancelRequest, 1, 0,
                    tempMutableString.assign("Unknown order Id: ").append((CharSequence) cancelRequest.getOrderId()));
            return;
        }
        MEOrder removedOrder = removeOrder(originalOrderId);

        CharSequence reason = cancelRequest.hasReason() ? cancelRequest.getReason() : null;
        eventsEmitter.fillOrderCancelEvent(removedOrder.clientOrderId,
                cancelType,
                removedOrder.remainingQuantity,
                removedOrder.cumulativeQuantity,
                removedOrder.averagePrice,
                cancelRequest.getSourceId(),
                cancelRequest.getRequestId(),
                cancelRequest.getTraderId(),
                cancelRequest.getAccount(),
                reason);

        ordersMemoryManager.delete(removedOrder);
        sendOrderEvent(eventsEmitter.orderCancelledEvent);

        removeRelatedOrder(removedOrder, false);

        // Removing the best ask can raise the ask to a buy stop's trigger, and removing the best
        // bid can do the same for sell stops.
        execStopOrders();
    }

    /**
     * A replace is a cancel plus a re-entry. The original leaves the book, a replace event is
     * sent, and the order enters again under the new id, carrying over its filled amount and
     * average price, through the stop, limit or market path chosen by the replacement's prices.
     */
    private void processCancelReplaceRequest(OrderReplaceRequestInfo cancelReplaceRequest) {
        BinaryArrayUtils.assign(orderId, cancelReplaceRequest.getOrderId());
        orderId.append(uniqueUUID);
        orderId.appendFastHex(cancelReplaceRequest.getSourceId());
        BinaryArrayUtils.assign(originalOrderId, cancelReplaceRequest.getOriginalOrderId());
        originalOrderId.append(uniqueUUID);
        originalOrderId.appendFastHex(cancelReplaceRequest.getSourceId());
        // The new id must be unused and the original must be live. Either failure sends a replace
        // reject and changes nothing.
        if (orders.containsKey(orderId)) {
            sendCancelReplaceReject(cancelReplaceRequest, 6, 10,
                    tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence) cancelReplaceRequest.getOrderId()));
            return;
        }
        if (!orders.containsKey(originalOrderId)) {

            sendCancelReplaceReject(cancelReplaceRequest, 1, 0,
                    tempMutableString.assign("Unknown order Id: ").append((CharSequence) cancelReplaceRequest.getOriginalOrderId()));
            return;
        }
        MEOrder removedOrder = removeOrder(originalOrderId);

        // Example: an original of 10 with 4 filled, replaced to 6, leaves 2 to enter. Replaced to
        // 4 or less, it leaves nothing.
        @Decimal long remainingQuantity =
                Decimal64Utils.subtract(cancelReplaceRequest.getQuantity(), removedOrder.cumulativeQuantity);
        // Nothing left to enter: the replace is reported as COMPLETELY_FILLED with zero leaves,
        // and no order re-enters the book.
        if (Decimal64Utils.isLessOrEqual(remainingQuantity, Decimal64Utils.ZERO)) {
            eventsEmitter.fillOrderReplaceEvent(Decimal64Utils.ZERO,
                    removedOrder.cumulativeQuantity,
                    removedOrder.averagePrice,
                    OrderStatus.COMPLETELY_FILLED,
                    cancelReplaceRequest.getOrderId(),
                    cancelReplaceRequest.getOriginalOrderId(),
                    cancelReplaceRequest.getSourceId(),
                    cancelReplaceRequest.getTraderId(),
                    cancelReplaceRequest.getAccount(),
                    cancelReplaceRequest.getOrderType());

            sendOrderEvent(eventsEmitter.orderReplacedEvent);
            ordersMemoryManager.delete(removedOrder);

            removeRelatedOrder(removedOrder, false);

            return;
        }

        eventsEmitter.fillOrderReplaceEvent(remainingQuantity,
                removedOrder.cumulativeQuantity,
                removedOrder.averagePrice,
                OrderStatus.REPLACED,
                cancelReplaceRequest.getOrderId(),
                cancelReplaceRequest.getOriginalOrderId(),
                cancelReplaceRequest.getSourceId(),
                cancelReplaceRequest.getTraderId(),
                cancelReplaceRequest.getAccount(),
                cancelReplaceRequest.getOrderType());
        sendOrderEvent(eventsEmitter.orderReplacedEvent);

        // The stop price is tested first, so a stop-limit replacement goes to processStopOrder.
        if (cancelReplaceRequest.hasStopPrice()) {
            processStopOrder(cancelReplaceRequest,
                    orderId,
                    remainingQuantity,
                    removedOrder.cumulativeQuantity,
                    removedOrder.averagePrice);
        } else if (cancelReplaceRequest.hasLimitPrice()) {
            processLimitOrder(cancelReplaceRequest,
                    orderId,
                    remainingQuantity,
                    removedOrder.cumulativeQuantity,
                    removedOrder.averagePrice);
        } else {
            processMarketOrder(cancelReplaceRequest,
                    orderId,
                    remainingQuantity,
                    removedOrder.cumulativeQuantity,
                    removedOrder.averagePrice);
        }
        // The original is freed only after its quantities and price have been handed to the
        // re-entry call.
        ordersMemoryManager.delete(removedOrder);
    }

    /**
     * Maps aggressor and passive onto buyer and seller for the trade entry, and records the
     * aggressor's side as the trade's aggressor side.
     */
    private void addTrade(@Decimal long price, @Decimal long size, Side aggressorSide,
                          BinaryAsciiString aggressorId, BinaryAsciiString passiveId) {
        BinaryAsciiString buyerOrderId;
        BinaryAsciiString sellerOrderId;
        AggressorSide side;
        if (aggressorSide == Side.BUY) {
            buyerOrderId = aggressorId;
            sellerOrderId = passiveId;
            side = AggressorSide.BUY;
        } else {
            sellerOrderId = aggressorId;
            buyerOrderId = passiveId;
            side = AggressorSide.SELL;
        }
        PackageHeaderFillerUtil.addTradeEntry(packageHeader,
                price, size, exchangeId, sellerOrderId, buyerOrderId, side);
    }


    /**
     * Fills the smaller of the two remaining quantities at the passive price and updates both
     * orders' averages and quantities. It sends an execution report for each order, aggressor
     * first, then publishes the trade, takes a filled passive order off the book and adjusts both
     * orders' related orders.
     */
    private void matchOrders(MEOrder aggressor, MEOrder passive) {
        @Decimal long
                execSize = Decimal64Utils.min(aggressor.remainingQuantity, passive.remainingQuantity),
                // Trade on passive quote
                execPrice = passive.price;

        // Aggressor
        if (Decimal64Utils.isNaN(aggressor.averagePrice))
            aggressor.averagePrice = Decimal64Utils.ZERO;
        // A NaN average, meaning no fills yet, is taken as zero, so the first fill yields the
        // trade price itself. Weighted example: 2 filled at 100 plus 3 at 105 gives (200 + 315) /
        // 5 = 103.
        aggressor.averagePrice = Decimal64Utils.divide(
                Decimal64Utils.add(Decimal64Utils.multiply(aggressor.cumulativeQuantity, aggressor.averagePrice),
                        Decimal64Utils.multiply(execPrice, execSize)),
                Decimal64Utils.add(execSize, aggressor.cumulativeQuantity));
        aggressor.remainingQuantity = Decimal64Utils.subtract(aggressor.remainingQuantity, execSize);
        aggressor.cumulativeQuantity = Decimal64Utils.add(aggressor.cumulativeQuantity, execSize);

        // Passive
        if (Decimal64Utils.isNaN(passive.averagePrice))
            passive.averagePrice = Decimal64Utils.ZERO;
        passive.averagePrice = Decimal64Utils.divide(
                Decimal64Utils.add(Decimal64Utils.multiply(passive.cumulativeQuantity, passive.averagePrice),
                        Decimal64Utils.multiply(execPrice, execSize)),
                Decimal64Utils.add(execSize, passive.cumulativeQuantity));
        passive.remainingQuantity = Decimal64Utils.subtract(passive.remainingQuantity, execSize);
        passive.cumulativeQuantity = Decimal64Utils.add(passive.cumulativeQuantity, execSize);

        eventsEmitter.fillOrderTradeReportEvent(execPrice,
                execSize,
                aggressor.averagePrice,
                aggressor.cumulativeQuantity,
                aggressor.clientOrderId,
                aggressor.getOrderStatus(),
                aggressor.remainingQuantity,
                aggressor.side,
                AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR,
                aggressor.sourceId,
                aggressor.traderId,
                aggressor.accountId,
                passive.clientOrderId,
                passive.sourceId);
        sendOrderEvent(eventsEmitter.execution);

        eventsEmitter.fillOrderTradeReportEvent(execPrice,
                execSize,
                passive.averagePrice,
                passive.cumulativeQuantity,
                passive.clientOrderId,
                passive.getOrderStatus(),
                passive.remainingQuantity,
                passive.side,
                AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE,
                passive.sourceId,
                passive.traderId,
                passive.accountId,
                aggressor.clientOrderId,
                aggressor.sourceId);
        sendOrderEvent(eventsEmitter.execution);

        // A filled passive order leaves the map, its heap and its breakpoint without an L3 CANCEL;
        // the trade entry stands in for it.
        if (passive.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
            removeOrder(passive.orderId, true);
            ordersMemoryManager.delete(passive);
        }

        addTrade(execPrice, execSize, aggressor.side, aggressor.orderId, passive.orderId);
        // The fill leaves the passive side's resting total. Together with removeOrder subtracting
        // zero for a filled order, the total drops by exactly execSize.
        if (passive.side == Side.BUY)
            totalSizeBid = Decimal64Utils.subtract(totalSizeBid, execSize);
        else
            totalSizeAsk = Decimal64Utils.subtract(totalSizeAsk, execSize);

        // After every fill, both sides' related orders are either resized or cancelled.
        removeRelatedOrder(aggressor, true);
        removeRelatedOrder(passive, true);
    }

    private void removeRelatedOrder(MEOrder order, boolean isFill) {
        // An empty related id, the value set for orders without the attribute, means there is
        // nothing to do.
        if (order.relatedOrderId.length() == 0) {
            return;
        }

        // relatedOrderId holds the client id as it came in the attribute. The internal key form
        // (client id + engine suffix + hex source id) used by the maps is built in a scratch
        // string, so relatedOrderId stays the client id for the next call; the source id used is
        // this order's.
        BinaryArrayUtils.assign(relatedOrderKey, order.relatedOrderId);
        relatedOrderKey.append(uniqueUUID);
        relatedOrderKey.appendFastHex(order.sourceId);

        MEOrder relatedOrder = null;
        // Only a partial fill of this order resizes the related order. Any other state (filled,
        // cancelled, replaced, expired) cancels the related order below; a removed order can
        // still read PARTIALLY_FILLED, so isFill tells the fill calls apart.
        if (isFill && order.getOrderStatus() == OrderStatus.PARTIALLY_FILLED) {
            // Only the heaps are searched, so a related order that is neither resting nor pending
            // is not found, and the method returns without changes.
            if (limitOrdersAsk.containsKey(relatedOrderKey)) {
                relatedOrder = (MEOrder) limitOrdersAsk.getValue(relatedOrderKey, null);
            } else if (limitOrdersBid.containsKey(relatedOrderKey)) {
                relatedOrder = (MEOrder) limitOrdersBid.getValue(relatedOrderKey, null);
            } else if (stopOrdersAsk.containsKey(relatedOrderKey)) {
                relatedOrder = (MEOrder) stopOrdersAsk.getValue(relatedOrderKey, null);
            } else if (stopOrdersBid.containsKey(relatedOrderKey)) {
                relatedOrder = (MEOrder) stopOrdersBid.getValue(relatedOrderKey, null);
            }

            if (relatedOrder == null) {
                return;
            }

            // The related order keeps the same share of its total size as this order still has
            // open. Example: related order 10 open with none filled; this order 20 with 15 open
            // and 5 filled. 10 × 15/20 − 0 = 7.5, so 2.5 is taken off as a trade.
            long newSize = Decimal64Utils.subtract(
                    Decimal64Utils.multiply(
                            Decimal64Utils.add(relatedOrder.remainingQuantity, relatedOrder.cumulativeQuantity),
                            Decimal64Utils.divide(
                                    order.remainingQuantity,
                                    Decimal64Utils.add(order.remainingQuantity, order.cumulativeQuantity))),
                    relatedOrder.cumulativeQuantity);
            // A new size of zero or less falls through to cancelling the related order.
            if (Decimal64Utils.isGreater(newSize, Decimal64Utils.ZERO)) {

                long tradeSize = Decimal64Utils.subtract(relatedOrder.remainingQuantity, newSize);
                relatedOrder.cumulativeQuantity = Decimal64Utils.add(relatedOrder.cumulativeQuantity,
                        tradeSize);
                relatedOrder.remainingQuantity = Decimal64Utils.subtract(relatedOrder.remainingQuantity,
                        tradeSize);

                // Reported as a passive execution at the related order's own price, with this
                // order as the counterparty. No trade entry is added to the market data.
                eventsEmitter.fillOrderTradeReportEvent(relatedOrder.price,
                        tradeSize,
                        relatedOrder.averagePrice,
                        relatedOrder.cumulativeQuantity,
                        relatedOrder.clientOrderId,
                        OrderStatus.PARTIALLY_FILLED,
                        relatedOrder.remainingQuantity,
                        relatedOrder.side,
                        AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE,
                        relatedOrder.sourceId,
                        relatedOrder.traderId,
                        relatedOrder.accountId,
                        order.clientOrderId,
                        order.sourceId);
                sendOrderEvent(eventsEmitter.execution);

                if (relatedOrder.orderType == OrderType.LIMIT) {
                    PackageHeaderFillerUtil.addL3EntryUpdate(
                            packageHeader,
                            relatedOrder.orderId,
                            exchangeId,
                            relatedOrder.price,
                            relatedOrder.remainingQuantity,
                            PackageHeaderFillerUtil.orderToQuoteSide(relatedOrder.side),
                            QuoteUpdateAction.MODIFY
                    );
                    // The part the related order loses leaves its side total too.
                    if (relatedOrder.side == Side.BUY)
                        totalSizeBid = Decimal64Utils.subtract(totalSizeBid, tradeSize);
                    else
                        totalSizeAsk = Decimal64Utils.subtract(totalSizeAsk, tradeSize);
                }
                return;
            }
        }

        // Every case that does not resize ends here and cancels: the related order leaves the
        // book, with an L3 CANCEL for a limit order, and a cancel event is sent.
        relatedOrder = removeOrder(relatedOrderKey);
        if (relatedOrder == null) {
            return;
        }

        eventsEmitter.fillOrderCancelEvent(relatedOrder.clientOrderId,
                CancelType.GENERAL,
                relatedOrder.remainingQuantity,
                relatedOrder.cumulativeQuantity,
                relatedOrder.averagePrice,
                relatedOrder.sourceId,
                null,
                relatedOrder.traderId,
                relatedOrder.accountId,
                "Cancel related order.");
        sendOrderEvent(eventsEmitter.orderCancelledEvent);
    }


    /**
     * Matches the order against the top of the opposite limit heap while the prices cross, until
     * the order is filled or the heap is empty. Returns false only when self-trading prevention
     * stops it, possibly after some fills have already happened.
     */
    private boolean execNewOrder(MEOrder order) {
        HeapWithDictionary<MEOrderInfo, BinaryAsciiString> oppositeSide = limitOrdersBid;
        if (order.side == Side.BUY)
            oppositeSide = limitOrdersAsk;

        // Each pass must shrink or remove the top. matchOrders takes a filled passive order off
        // the heap; otherwise the loop would meet it again.
        while (oppositeSide.getCount() > 0) {
            MEOrder oppositeOrder = (MEOrder) oppositeSide.peekValue();
            // A market order's infinite price crosses every level.
            if (order.side == Side.BUY ? Decimal64Utils.isLess(order.price, oppositeOrder.price) : Decimal64Utils.isGreater(order.price, oppositeOrder.price)) {
                break;
            }
            // The first same-trader order at the top ends matching; orders behind it are not
            // tried.
            if (selfTradingMode == SelfTradingMode.PREVENT_SELF_TRADING &&
                    order.traderId.equals(oppositeOrder.traderId)) {
                return false;
            }
            matchOrders(order, oppositeOrder);
            if (order.getOrderStatus() == OrderStatus.COMPLETELY_FILLED)
                break;
        }

        return true;
    }

    /**
     * Enters a limit order with the given remaining, filled and average values. The steps are: FOK
     * precheck, matching, then an IOC or self-trade leftover cancel, or else resting with an L3
     * insert and optional expiry. Returns false only when a leftover was put on the book, which
     * callers use to start autoDeleveraging.
     */
    private boolean processLimitOrder(OrderEntryRequestInfo newRequestInfo,
                                   BinaryAsciiString orderId,
                                   @Decimal long remainingQuantity,
                                   @Decimal long cumulativeQuantity,
                                   @Decimal long averagePrice) {
        // The FOK test uses the request's full quantity and limit price, not remainingQuantity. A
        // failing order is expired before any order object is taken from the pool.
        if (newRequestInfo.getTimeInForce() == TimeInForce.FILL_OR_KILL &&
                !canKillOrFill(newRequestInfo.getLimitPrice(),
                        newRequestInfo.getQuantity(),
                        newRequestInfo.getSide())) {
            eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(),
                    CancelType.EXPIRED,
                    newRequestInfo.getQuantity(),
                    Decimal64Utils.ZERO,
                    Decimal64Utils.NaN,
                    newRequestInfo.getSourceId(),
                    null,
                    newRequestInfo.getTraderId(),
                    newRequestInfo.getAccount(),
                    "FOK order cannot be completely filled.");
            sendOrderEvent(eventsEmitter.orderCancelledEvent);
            return true;
        }



        MEOrder order = ordersMemoryManager.getNew();
        order.initOrder(newRequestInfo.getLimitPrice(),
                remainingQuantity,
                newRequestInfo.getSide(),
                newRequestInfo.getOrderId(),
                orderId,
                newRequestInfo.getTraderId(),
                newRequestInfo.getAccount(),
                newRequestInfo.getSourceId(),
                OrderType.LIMIT,
                timer,
                newRequestInfo.getExpireTime());
        order.cumulativeQuantity = cumulativeQuantity;
        order.averagePrice = averagePrice;



        // Read later by getRank as the entry price if this order ends up among the deleveraging
        // counterparties.
        CharSequence averageOpenPriceStr = findTag(AVERAGE_OPEN_PRICE_TAG, newRequestInfo.getAttributes());
        if (averageOpenPriceStr != null) {
            order.averageOpenPrice = Decimal64Utils.parse(averageOpenPriceStr);
        }

        CharSequence relatedOrderId = findTag(RELATED_ORDERID_TAG, newRequestInfo.getAttributes());
        // Set before matching because removeRelatedOrder reads it on every fill. An empty value
        // stands for no related order.
        if (relatedOrderId != null) {
            BinaryArrayUtils.assign(order.relatedOrderId, relatedOrderId);
        } else {
            order.relatedOrderId.assign("");
        }



        boolean isNoSelfTrading = execNewOrder(order);


        // IOC leftovers never rest. Pending stops are still re-tested, because the fills may have
        // moved the top of the book.
        if (newRequestInfo.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL &&
                order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
            eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(),
                    CancelType.EXPIRED,
                    order.remainingQuantity,
                    order.cumulativeQuantity,
                    order.averagePrice,
                    newRequestInfo.getSourceId(),
                    null,
                    newRequestInfo.getTraderId(),
                    newRequestInfo.getAccount(),
                    "Cancellation of IOC leftover.");
            sendOrderEvent(eventsEmitter.orderCancelledEvent);
            ordersMemoryManager.delete(order);
            execStopOrders();
            return true;
        }

        // Self-trade prevention stopped matching, so the leftover is expired rather than rested.
        if (!isNoSelfTrading) {
            eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(),
                    CancelType.EXPIRED,
                    order.remainingQuantity,
                    order.cumulativeQuantity,
                    order.averagePrice,
                    newRequestInfo.getSourceId(),
                    null,
                    newRequestInfo.getTraderId(),
                    newRequestInfo.getAccount(),
                    "Self trading prevention.");
            sendOrderEvent(eventsEmitter.orderCancelledEvent);
            ordersMemoryManager.delete(order);
            execStopOrders();
            return true;
        }

        boolean remain;
        // A positive leftover rests on the book. A full fill frees the order and makes the method
        // return true.
        if (Decimal64Utils.isGreater(order.remainingQuantity, Decimal64Utils.ZERO)) {
            if (newRequestInfo.getSide() == Side.BUY) {
                limitOrdersBid.add(order, order.orderId);
                totalSizeBid = Decimal64Utils.add(totalSizeBid, order.remainingQuantity);
            } else {
                limitOrdersAsk.add(order, order.orderId);
                totalSizeAsk = Decimal64Utils.add(totalSizeAsk, order.remainingQuantity);
            }

            // A DAY order expires at the next multiple of a day in time-provider milliseconds.
            // Example: now = 129,600,000 gives (129,600,000 + 86,400,000) / 86,400,000 = 2, times
            // 86,400,000 = 172,800,000. At exactly 86,400,000 the expiry is a full day later.
            if (newRequestInfo.getTimeInForce() == TimeInForce.GOOD_TILL_DATE ||
                    newRequestInfo.getTimeInForce() == TimeInForce.DAY) {
                order.isGTD = true;
                long expireTime = newRequestInfo.getExpireTime();
                if (newRequestInfo.getTimeInForce() == TimeInForce.DAY) {
                    expireTime =
                            (timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) /
                                    MILLISECOND_IN_DAY *
                                    MILLISECOND_IN_DAY;
                }
                // The index is kept so that removeOrder can delete the breakpoint when the order
                // leaves before expiry.
                order.GTDIndexInTimeProvider =
                        timeProvider.addBreakPoint(expireTime, order, GTDConsumer, 0);
            }

            orders.put(order.orderId, order);
            // The published insert carries the internal key as the order id, along with the side
            // and the leftover quantity.
            PackageHeaderFillerUtil.addL3EntryNew(packageHeader,
                    order.price,
                    exchangeId,
                    order.orderId,
                    PackageHeaderFillerUtil.orderToQuoteSide(order.side),
                    order.remainingQuantity,
                    1,
                    InsertType.ADD_BACK);
            remain = false;

        } else {
            ordersMemoryManager.delete(order);
            remain = true;
        }

        execStopOrders();
        return remain;
    }

    /**
     * Tests a stop on arrival against the opposite best price, taken from the own book or the
     * outside feed. A triggered stop-limit becomes a limit order at once; a triggered stop becomes
     * a market order whose leftover is cancelled. An untriggered stop is dropped if FOK or IOC,
     * and otherwise parked in a stop heap with optional expiry.
     */
    private
    void processStopOrder(OrderEntryRequestInfo newRequestInfo,
                                BinaryAsciiString orderId,
                                @Decimal long remainingQuantity,
                                @Decimal long cumulativeQuantity,
                                @Decimal long averagePrice) {

        MEOrder order = ordersMemoryManager.getNew();
        boolean wasExec = false;
        // The stop price is stored as the order's price, which is the value the stop heaps and
        // execStopOrders test.
        order.initOrder(newRequestInfo.getStopPrice(),
                remainingQuantity,
                newRequestInfo.getSide(),
                newRequestInfo.getOrderId(),
                orderId,
                newRequestInfo.getTraderId(),
                newRequestInfo.getAccount(),
                newRequestInfo.getSourceId(),
                newRequestInfo.getOrderType(),
                timer,
                newRequestInfo.getExpireTime());
        order.cumulativeQuantity = cumulativeQuantity;
        order.averagePrice = averagePrice;
        // Kept so that a DAY or GTD stop-limit can pass its expiry on when it triggers.
        order.expireTime = newRequestInfo.getExpireTime();

        CharSequence averageOpenPriceStr = findTag(AVERAGE_OPEN_PRICE_TAG, newRequestInfo.getAttributes());
        if (averageOpenPriceStr != null) {
            order.averageOpenPrice = Decimal64Utils.parse(averageOpenPriceStr);
        }


        CharSequence relatedOrderId = findTag(RELATED_ORDERID_TAG, newRequestInfo.getAttributes());
        if (relatedOrderId != null) {
            BinaryArrayUtils.assign(order.relatedOrderId, relatedOrderId);
        } else {
            order.relatedOrderId.assign("");
        }

        // A buy stop triggers when the opposite price is at or above the stop. Example: stop 105
        // with best ask 106 triggers; with best ask 104 it waits.
        if (order.side == Side.BUY) {
            @Decimal long oppositePrice;
            oppositePrice = Decimal64Utils.NEGATIVE_INFINITY;
            if (!useExternalFeedForStopOrders) {
                if (limitOrdersAsk.getCount() > 0) {
                    oppositePrice = limitOrdersAsk.peekValue().getPrice();
                }
            } else {
                // The outside feed replaces the book top. With no outside ask, the price stays at
                // negative infinity and nothing triggers.
                if (!Decimal64Utils.isInfinity(lastAskPrice)) {
                    oppositePrice = lastAskPrice;
                }
            }

            // An empty ask book blocks triggering even when the outside feed has a price.
            if (limitOrdersAsk.getCount() > 0 &&
                    Decimal64Utils.isGreaterOrEqual(oppositePrice, order.price)) {
                if (newRequestInfo.getOrderType() == OrderType.STOP_LIMIT) {
                    // Hands the original request to processLimitOrder, which uses its limit price.
                    // A leftover that rests is auto-deleveraged, and the scratch stop order is
                    // freed unused.
                    if (!processLimitOrder(newRequestInfo,
                            orderId,
                            remainingQuantity,
                            cumulativeQuantity,
                            averagePrice)) {
                        autoDeleveraging(orderId, newRequestInfo.getSide());
                    }
                    ordersMemoryManager.delete(order);
                    return;
                } else {
                    // Triggered plain stop: an infinite price turns it into a market order. FOK is
                    // checked against the whole opposite total, which a market price could reach.
                    order.price = Decimal64Utils.POSITIVE_INFINITY;
                    if (newRequestInfo.getTimeInForce() != TimeInForce.FILL_OR_KILL ||
                            (order.side == Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeAsk, order.remainingQuantity)) ||
                            (order.side != Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeBid, order.remainingQuantity))) {
                        execNewOrder(order);
                    }
                    wasExec = true;
                }
            }

        } else {
            // Mirror case for sells: the stop triggers when the opposite bid is at or below the
            // stop price.
            @Decimal long oppositePrice;
            oppositePrice = Decimal64Utils.POSITIVE_INFINITY;
            if (!useExternalFeedForStopOrders) {
                if (limitOrdersBid.getCount() > 0) {
                    oppositePrice = limitOrdersBid.peekValue().getPrice();
                }
            } else {
                if (!Decimal64Utils.isInfinity(lastBidPrice)) {
                    oppositePrice = lastBidPrice;
                }
            }

            if (limitOrdersBid.getCount() > 0 &&
                    Decimal64Utils.isLessOrEqual(oppositePrice, order.price)) {
                if (newRequestInfo.getOrderType() == OrderType.STOP_LIMIT) {
                    if (!processLimitOrder(newRequestInfo,
                            orderId,
                            remainingQuantity,
                            cumulativeQuantity,
                            averagePrice)) {
                        autoDeleveraging(orderId, newRequestInfo.getSide());
                    }
                    ordersMemoryManager.delete(order);
                    return;
                } else {
                    order.price = Decimal64Utils.NEGATIVE_INFINITY;
                    if (newRequestInfo.getTimeInForce() != TimeInForce.FILL_OR_KILL ||
                            (order.side == Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeAsk, order.remainingQuantity)) ||
                            (order.side != Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeBid, order.remainingQuantity))) {
                        execNewOrder(order);
                    }
                    wasExec = true;
                }
            }
        }

        // A triggered stop never rests. Any leftover is cancelled and the order is freed.
        if (wasExec) {
            if (order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(),
                        CancelType.EXPIRED,
                        order.remainingQuantity,
                        order.cumulativeQuantity,
                        order.averagePrice,
                        newRequestInfo.getSourceId(),
                        null,
                        newRequestInfo.getTraderId(),
                        newRequestInfo.getAccount(),
                        "Insufficient volume on the opposite side of the book.");
                sendOrderEvent(eventsEmitter.orderCancelledEvent);
            }
            ordersMemoryManager.delete(order);
        } else {
            // An untriggered FOK or IOC stop cannot wait, so it is expired at once.
            if (newRequestInfo.getTimeInForce() == TimeInForce.FILL_OR_KILL) {
                eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(),
                        CancelType.EXPIRED,
                        order.remainingQuantity,
                        order.cumulativeQuantity,
                        order.averagePrice,
                        newRequestInfo.getSourceId(),
                        null,
                        newRequestInfo.getTraderId(),
                        newRequestInfo.getAccount(),
                        "FOK order cannot be completely filled.");
                sendOrderEvent(eventsEmitter.orderCancelledEvent);
                ordersMemoryManager.delete(order);
                execStopOrders();
                return;
            }

            if (newRequestInfo.getTimeInForce() == TimeInForce.IMMEDIATE_OR_CANCEL) {
                eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(),
                        CancelType.EXPIRED,
                        order.remainingQuantity,
                        order.cumulativeQuantity,
                        order.averagePrice,
                        newRequestInfo.getSourceId(),
                        null,
                        newRequestInfo.getTraderId(),
                        newRequestInfo.getAccount(),
                        "Cancellation of IOC leftover.");
                sendOrderEvent(eventsEmitter.orderCancelledEvent);
                ordersMemoryManager.delete(order);
                execStopOrders();
                return;
            }

            if (newRequestInfo.getTimeInForce() == TimeInForce.GOOD_TILL_DATE ||
                    newRequestInfo.getTimeInForce() == TimeInForce.DAY) {
                order.isGTD = true;
                long expireTime = newRequestInfo.getExpireTime();
                if (newRequestInfo.getTimeInForce() == TimeInForce.DAY) {
                    expireTime =
                            (timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) /
                                    MILLISECOND_IN_DAY *
                                    MILLISECOND_IN_DAY;
                }
                // Stored on the order, so that initStopLimit sees the adjusted time.
                order.expireTime = expireTime;
                order.GTDIndexInTimeProvider =
                        timeProvider.addBreakPoint(expireTime, order, GTDConsumer, 0);
            }

            // Parked stop. A stop-limit keeps its limit price in secondaryPrice, where
            // initStopLimit reads it as the limit and getRank reads it as the bankruptcy price.
            orders.put(order.orderId, order);
            if (order.getOrderType() == OrderType.STOP_LIMIT)
                order.secondaryPrice = newRequestInfo.getLimitPrice();
            if (order.side == Side.BUY)
                stopOrdersBid.add(order, order.orderId);
            else
                stopOrdersAsk.add(order, order.orderId);
        }

        execStopOrders();
    }

    /**
     * Prices the order at positive infinity for buys and negative infinity for sells, so every
     * opposite level crosses. It never rests; any leftover is cancelled with GENERAL type,
     * including a whole FOK order that the opposite total cannot cover.
     */
    private void processMarketOrder(OrderEntryRequestInfo newRequestInfo,
                                   BinaryAsciiString orderId,
                                   @Decimal long remainingQuantity,
                                   @Decimal long cumulativeQuantity,
                                   @Decimal long averagePrice) {
        MEOrder order = ordersMemoryManager.getNew();
        @Decimal long price = Decimal64Utils.NEGATIVE_INFINITY;
        if (newRequestInfo.getSide() == Side.BUY)
            price = Decimal64Utils.POSITIVE_INFINITY;
        order.initOrder(price,
                remainingQuantity,
                newRequestInfo.getSide(),
                newRequestInfo.getOrderId(),
                orderId,
                newRequestInfo.getTraderId(),
                newRequestInfo.getAccount(),
                newRequestInfo.getSourceId(),
                OrderType.MARKET,
                timer,
                newRequestInfo.getExpireTime());
        order.cumulativeQuantity = cumulativeQuantity;
        order.averagePrice = averagePrice;
        // A pooled order keeps its last related id; a market order has none.
        order.relatedOrderId.assign("");

        // FOK is checked against the side total. Example: a buy FOK for 10 with 8 resting on the
        // ask side matches nothing and cancels all 10.
        if (newRequestInfo.getTimeInForce() != TimeInForce.FILL_OR_KILL ||
                (order.side == Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeAsk, order.remainingQuantity)) ||
                (order.side != Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeBid, order.remainingQuantity))) {
            execNewOrder(order);
        }

        if (order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
            eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(),
                    CancelType.GENERAL,
                    order.remainingQuantity,
                    order.cumulativeQuantity,
                    order.averagePrice,
                    newRequestInfo.getSourceId(),
                    null,
                    newRequestInfo.getTraderId(),
                    newRequestInfo.getAccount(),
                    "Insufficient volume on the opposite side of the book.");
            sendOrderEvent(eventsEmitter.orderCancelledEvent);
        }

        ordersMemoryManager.delete(order);
        execStopOrders();
    }

    /**
     * Rejects a duplicate id, sends the new-order event, then enters the full quantity with
     * nothing filled and a NaN average.
     */
    private void processNewLimitOrder(OrderNewRequestInfo newRequestInfo) {

        BinaryArrayUtils.assign(orderId, newRequestInfo.getOrderId());
        orderId.append(uniqueUUID);
        orderId.appendFastHex(newRequestInfo.getSourceId());
        if (orders.containsKey(orderId)) {
            rejectNewOrder(newRequestInfo, 0, 10,
                    tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence) newRequestInfo.getOrderId()));
            return;
        }

        eventsEmitter.fillOrderNewEvent(newRequestInfo.getOrderId(),
                newRequestInfo.getQuantity(),
                newRequestInfo.getSourceId(),
                newRequestInfo.getTraderId(),
                newRequestInfo.getAccount()).setAveragePrice(Decimal64Utils.NaN);
        sendOrderEvent(eventsEmitter.orderNewEvent);

        processLimitOrder(newRequestInfo,
                orderId,
                newRequestInfo.getQuantity(),
                Decimal64Utils.ZERO,
                Decimal64Utils.NaN);
    }

    /**
     * Fires pending stops while the top of a stop heap is reached by the opposite price, buys
     * first and then sells. Only each heap's top is tested, so a loop ends at the first top that
     * has not triggered.
     */
    private void execStopOrders() {
        // Buy
        while (limitOrdersAsk.getCount() > 0 && stopOrdersBid.getCount() > 0) {
            @Decimal long oppositePrice;
            oppositePrice = Decimal64Utils.NEGATIVE_INFINITY;
            if (!useExternalFeedForStopOrders) {
                if (limitOrdersAsk.getCount() > 0) {
                    oppositePrice = limitOrdersAsk.peekValue().getPrice();
                }
            } else {
                if (!Decimal64Utils.isInfinity(lastAskPrice)) {
                    oppositePrice = lastAskPrice;
                }
            }

            // Same trigger rule as processStopOrder: the opposite price is at or above the buy
            // stop.
            if (!Decimal64Utils.isGreaterOrEqual(oppositePrice, stopOrdersBid.peekValue().getPrice())) {
                break;
            }
            MEOrder stopOrder = (MEOrder) stopOrdersBid.peekValue();
            // A plain stop fills as a market order while it is still in the map and heap, and its
            // leftover is cancelled.
            if (stopOrder.getOrderType() != OrderType.STOP_LIMIT) {
                stopOrder.price = Decimal64Utils.POSITIVE_INFINITY;
                execNewOrder(stopOrder);
                if (stopOrder.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.clientOrderId,
                            CancelType.GENERAL,
                            stopOrder.remainingQuantity,
                            stopOrder.cumulativeQuantity,
                            stopOrder.averagePrice,
                            stopOrder.sourceId,
                            null,
                            stopOrder.traderId,
                            stopOrder.accountId,
                            "Insufficient volume on the opposite side of the book.");
                    sendOrderEvent(eventsEmitter.orderCancelledEvent);
                }
            }
            // The stop leaves its heap, the map and its breakpoint before processLimitOrder runs.
            // That call re-enters execStopOrders and would otherwise meet this stop at the top
            // again.
            stopOrdersBid.pop();
            orders.remove(stopOrder.orderId);
            if (stopOrder.isGTD)
                timeProvider.deleteBreakPoint(stopOrder.GTDIndexInTimeProvider);
            if (stopOrder.getOrderType() == OrderType.STOP_LIMIT) {
                // Refills the shared request from the stop, so processLimitOrder enters its limit
                // price with the filled amount and average carried over.
                initStopLimit(stopOrder);
                if (!processLimitOrder(stopLimitOrder,
                        stopOrder.orderId,
                        stopOrder.remainingQuantity,
                        stopOrder.cumulativeQuantity,
                        stopOrder.averagePrice)) {
                    // If the leftover ends up resting on the book, it is auto-deleveraged against
                    // the opposite stops.
                    autoDeleveraging(stopOrder.orderId, stopOrder.side);
                }
            }
            ordersMemoryManager.delete(stopOrder);
        }

        // Sell
        while (limitOrdersBid.getCount() > 0 && stopOrdersAsk.getCount() > 0) {
            @Decimal long oppositePrice;
            oppositePrice = Decimal64Utils.POSITIVE_INFINITY;
            if (!useExternalFeedForStopOrders) {
                if (limitOrdersBid.getCount() > 0) {
                    oppositePrice = limitOrdersBid.peekValue().getPrice();
                }
            } else {
                if (!Decimal64Utils.isInfinity(lastBidPrice)) {
                    oppositePrice = lastBidPrice;
                }
            }

            if (!Decimal64Utils.isLessOrEqual(oppositePrice,
                    stopOrdersAsk.peekValue().getPrice())) {
                break;
            }
            MEOrder stopOrder = (MEOrder) stopOrdersAsk.peekValue();
            if (stopOrder.getOrderType() != OrderType.STOP_LIMIT) {
                stopOrder.price = Decimal64Utils.NEGATIVE_INFINITY;
                execNewOrder(stopOrder);
                if (stopOrder.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.clientOrderId,
                            CancelType.GENERAL,
                            stopOrder.remainingQuantity,
                            stopOrder.cumulativeQuantity,
                            stopOrder.averagePrice,
                            stopOrder.sourceId,
                            null,
                            stopOrder.traderId,
                            stopOrder.accountId,
                            "Insufficient volume on the opposite side of the book.");
                    sendOrderEvent(eventsEmitter.orderCancelledEvent);
                }
            }
            stopOrdersAsk.pop();
            orders.remove(stopOrder.orderId);
            if (stopOrder.isGTD)
                timeProvider.deleteBreakPoint(stopOrder.GTDIndexInTimeProvider);
            if (stopOrder.getOrderType() == OrderType.STOP_LIMIT) {
                initStopLimit(stopOrder);
                if (!processLimitOrder(stopLimitOrder,
                        stopOrder.orderId,
                        stopOrder.remainingQuantity,
                        stopOrder.cumulativeQuantity,
                        stopOrder.averagePrice)) {
                    autoDeleveraging(stopOrder.orderId, stopOrder.side);
                }
            }
            ordersMemoryManager.delete(stopOrder);
        }
    }

    //Auto-Deleveraging part

    @Decimal
    long getRank(MEOrder order) {
        // Ranks a pending stop-limit for auto-deleveraging: the profit/loss percentage times the
        // effective leverage, or divided by it for a loss. Sizes are turned into units by dividing
        // by prices.
        @Decimal long fairPrice, bankruptcyPrice;

        // The fair price is the outside quote from processBBOData: the bid for buys, the ask for
        // sells.
        fairPrice = lastAskPrice;

        if (order.side == Side.BUY) {
            fairPrice = lastBidPrice;
        }

        // The stop-limit's limit price serves as the bankruptcy price.
        bankruptcyPrice = order.secondaryPrice;
        @Decimal long marketValue = Decimal64Utils.divide(order.remainingQuantity, fairPrice); // Size in units
        @Decimal long bankruptValue = Decimal64Utils.divide(order.remainingQuantity, bankruptcyPrice); // Size in units
        @Decimal long averageOpenPrice = order.averageOpenPrice;
        @Decimal long averageEntryValue = Decimal64Utils.divide(order.remainingQuantity, averageOpenPrice); // Size in units
        @Decimal long effectiveLeverage = Decimal64Utils.divide(Decimal64Utils.abs(marketValue), Decimal64Utils.subtract(marketValue, bankruptValue));
        @Decimal long PNLPercentage = Decimal64Utils.divide(Decimal64Utils.subtract(marketValue, averageEntryValue),
                Decimal64Utils.abs(averageEntryValue));

        // Example: remaining 100, fair price 50, bankruptcy price 100, open price 100. Market
        // value 2, bankrupt value 1, entry value 1; leverage 2 / (2 − 1) = 2; PNL (2 − 1) / 1 = 1;
        // rank 1 × 2 = 2.
        if (Decimal64Utils.isGreater(PNLPercentage, Decimal64Utils.ZERO)) {
            return Decimal64Utils.multiply(PNLPercentage, effectiveLeverage);
        } else {
            return Decimal64Utils.divide(PNLPercentage, effectiveLeverage);
        }
    }

    /**
     * Orders stop orders by rank. getRank is computed afresh at every comparison from the current
     * outside prices.
     */
    Heap<MEOrder> deleveragingHeap = new Heap<>(new Comparator<MEOrder>() {
        @Override
        public int compare(MEOrder o1, MEOrder o2) {
            return Decimal64Utils.compareTo(getRank(o1), getRank(o2));
        }
    });
    /**
     * Reused list that holds the chosen counterparties in the order they were popped.
     */
    ArrayList<MEOrder> deleveragingList = new ArrayList<>();

    /**
     * Fills a limit order that has just come to rest against pending stop orders on the opposite
     * side, chosen by rank. The limit order is looked up in its own side's heap, and nothing
     * happens when it is no longer resting.
     */
    private void autoDeleveraging(BinaryAsciiString orderId, Side side) {
        MEOrder limitOrder;
        Object[] orders;
        int count;

        if (side == Side.BUY) {
            limitOrder = (MEOrder) limitOrdersBid.getValue(orderId, null);
            if (limitOrder == null) {
                return;
            }

            orders = HeapHelper.getValues(stopOrdersAsk);
            count = stopOrdersAsk.getCount();
        } else {
            limitOrder = (MEOrder) limitOrdersAsk.getValue(orderId, null);
            if (limitOrder == null) {
                return;
            }

            orders = HeapHelper.getValues(stopOrdersBid);
            count = stopOrdersBid.getCount();
        }
        @Decimal long totalHeapSize = Decimal64Utils.ZERO;

        deleveragingHeap.clear();
        for (int i = 0; i < count; ++i) {
            MEOrder order = (MEOrder) orders[i];

            deleveragingHeap.add(order);
            totalHeapSize = Decimal64Utils.add(totalHeapSize, order.remainingQuantity);
            // Keeps a ranked set that is just big enough: after each stop is added, the top is
            // dropped while the rest still covers the limit order's remaining. Example: a need of
            // 10 and stops of 5, 4 and 6. After the third the total is 15; if the top holds 5, the
            // other 10 still cover, so it is dropped, leaving 4 and 6.
            while (Decimal64Utils.isGreaterOrEqual(Decimal64Utils.subtract(totalHeapSize, deleveragingHeap.peek().remainingQuantity),
                    limitOrder.getRemainingQuantity())) {
                totalHeapSize = Decimal64Utils.subtract(totalHeapSize, deleveragingHeap.peek().remainingQuantity);
                deleveragingHeap.pop();
            }
        }
        deleveragingList.clear();
        // Empties the heap into the list in pop order.
        while (deleveragingHeap.getCount() > 0) {
            MEOrder passiveOrder = deleveragingHeap.pop();
            deleveragingList.add(passiveOrder);
        }

        int n = deleveragingList.size();
        // Walked from the last popped entry back. Each stop fills as aggressor against the limit
        // order at the limit's price, and filled stops are freed and removed.
        for (int i = n - 1; i >= 0; --i) {
            MEOrder passiveOrder = deleveragingList.get(i);
            matchOrders(passiveOrder, limitOrder);
            if (passiveOrder.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
                ordersMemoryManager.delete(passiveOrder);
                removeOrder(passiveOrder.orderId);
            }
        }
    }

    /**
     * Loads the shared stopLimitOrder with the stop's client id, limit price, remaining quantity,
     * source, side, trader and account. A stop with an expiry becomes GOOD_TILL_DATE at its stored
     * time; any other becomes GOOD_TILL_CANCEL.
     */
    private void initStopLimit(MEOrder order) {
        stopLimitOrder.setOrderId(order.clientOrderId);
        stopLimitOrder.setLimitPrice(order.secondaryPrice);
        stopLimitOrder.setQuantity(order.remainingQuantity);
        stopLimitOrder.setSourceId(order.sourceId);
        stopLimitOrder.setSide(order.getSide());
        stopLimitOrder.setTraderId(order.traderId);
        stopLimitOrder.setAccount(order.accountId);
        if (order.isGTD) {
            stopLimitOrder.setTimeInForce(TimeInForce.GOOD_TILL_DATE);
            stopLimitOrder.setExpireTime(order.expireTime);
        } else {
            stopLimitOrder.setTimeInForce(TimeInForce.GOOD_TILL_CANCEL);
        }
    }

    /**
     * Rejects a duplicate id, sends the new-order event, then hands the full quantity to
     * processStopOrder with nothing filled and a NaN average.
     */
    private void processNewStopOrder(OrderNewRequestInfo newRequestInfo) {
        BinaryArrayUtils.assign(orderId, newRequestInfo.getOrderId());
        orderId.append(uniqueUUID);
        orderId.appendFastHex(newRequestInfo.getSourceId());
        if (orders.containsKey(orderId)) {
            rejectNewOrder(newRequestInfo, 0, 10,
                    tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence) newRequestInfo.getOrderId()));
            return;
        }

        eventsEmitter.fillOrderNewEvent(newRequestInfo.getOrderId(),
                newRequestInfo.getQuantity(),
                newRequestInfo.getSourceId(),
                newRequestInfo.getTraderId(),
                newRequestInfo.getAccount()).setAveragePrice(Decimal64Utils.NaN);
        sendOrderEvent(eventsEmitter.orderNewEvent);

        processStopOrder(newRequestInfo,
                orderId,
                newRequestInfo.getQuantity(),
                Decimal64Utils.ZERO,
                Decimal64Utils.NaN);
    }

    /**
     * Rejects a duplicate id, sends the new-order event, then runs the full quantity as a market
     * order.
     */
    private void processNewMarketOrder(OrderNewRequestInfo newRequestInfo) {
        BinaryArrayUtils.assign(orderId, newRequestInfo.getOrderId());
        orderId.append(uniqueUUID);
        orderId.appendFastHex(newRequestInfo.getSourceId());
        if (orders.containsKey(orderId)) {
            rejectNewOrder(newRequestInfo, 0, 10,
                    tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence) newRequestInfo.getOrderId()));
            return;
        }

        eventsEmitter.fillOrderNewEvent(newRequestInfo.getOrderId(),
                newRequestInfo.getQuantity(),
                newRequestInfo.getSourceId(),
                newRequestInfo.getTraderId(),
                newRequestInfo.getAccount()).setAveragePrice(Decimal64Utils.NaN);
        sendOrderEvent(eventsEmitter.orderNewEvent);

        processMarketOrder(newRequestInfo,
                orderId,
                newRequestInfo.getQuantity(),
                Decimal64Utils.ZERO,
                Decimal64Utils.NaN);
    }

    /**
     * A stop price wins over a limit price, so stop-limits take the stop path. No price at all
     * means a market order.
     */
    private void processNewOrder(OrderNewRequestInfo newRequestInfo) {
        if (newRequestInfo.hasStopPrice()) {
            processNewStopOrder(newRequestInfo);
        } else if (newRequestInfo.hasLimitPrice()) {
            processNewLimitOrder(newRequestInfo);
        } else {
            processNewMarketOrder(newRequestInfo);
        }
    }

    /**
     * Expires a GTD or DAY order handed over with its breakpoint. The order leaves the book, an
     * EXPIRED cancel event is sent, its related order is cancelled and stops are re-tested. This
     * method sends the market data built here itself.
     */
    void onGTDConsumer(MEOrder order) {
        removeOrder(order.orderId);
        ordersMemoryManager.delete(order);
        eventsEmitter.fillOrderCancelEvent(order.clientOrderId,
                CancelType.EXPIRED,
                order.remainingQuantity,
                order.cumulativeQuantity,
                order.averagePrice,
                order.getSourceId(),
                "CancelGTD",
                order.traderId,
                order.accountId,
                "Order has been expired.");
        sendOrderEvent(eventsEmitter.orderCancelledEvent);

        removeRelatedOrder(order, false);

        execStopOrders();
        sendMarketDataEvent(packageHeader);
    }

    /**
     * Walks the heap's storage array in slot order, which is not price order, and adds one L3
     * insert per resting order.
     */
    private void appendToSnapshot(HeapWithDictionary<MEOrderInfo,BinaryAsciiString> bookSide, QuoteSide side)
    {
        Object[] orders = HeapHelper.getValues(bookSide);
        for (int i = 0; i < bookSide.getCount(); ++i)
        {
            MEOrder order = (MEOrder)orders[i];
            PackageHeaderFillerUtil.addL3EntryNew(snapshotHeader,
                    order.price,
                    exchangeId,
                    order.orderId,
                    side,
                    order.remainingQuantity,
                    1,
                    InsertType.ADD_BACK);
        }
    }

    @Override
    public PackageHeaderInfo getSnapshot() {
        // The snapshot is built in a header of its own and returned as is, so no later update sends
        // its entries. It stays valid only until the next getSnapshot.
        snapshotHeader.clear();
        snapshotHeader.setPackageType(PackageType.VENDOR_SNAPSHOT);
        snapshotHeader.setTimeStampMs(timeProvider.getCurrentTime());

        // Only limit orders are published; pending stops stay hidden.
        appendToSnapshot(limitOrdersAsk, QuoteSide.ASK);
        appendToSnapshot(limitOrdersBid, QuoteSide.BID);

        // An empty book yields a LEVEL_THREE reset entry, so receivers clear their copy instead of
        // getting an empty package.
        if (snapshotHeader.getEntries().size() == 0)
        {
            BookResetEntry bookResetEntry =
                    (BookResetEntry)snapshotHeader.addNew(EntryType.BOOK_RESET);
            bookResetEntry.setModelType(DataModelType.LEVEL_THREE);
            bookResetEntry.setExchangeId(exchangeId);
        }

        return snapshotHeader;
    }

    @Override
    public void addOnTradeEventListener(Consumer<OrderEventInfo> consumer) {
        orderEventConsumers.add(consumer);
    }

    @Override
    public void removeOnTradeEventListener(Consumer<OrderEventInfo> consumer) {
        orderEventConsumers.remove(consumer);
    }

    public void setLogger(LogProcessor logProcessor) {
        this.logger = logProcessor;
    }

    /**
     * At INFO, requests and outgoing events are logged. log itself does not compare severities
     * against this value.
     */
    private Severity minSeverity = Severity.WARNING;
    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }
    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }

    /**
     * Drops the references to the engine's state. Any later call will fail on the nulled fields.
     */
    @Override
    public void close() throws IOException {
        this.uniqueUUID = null;
        this.GTDConsumer = null;
        this.marketConsumers = null;
        this.orderEventConsumers = null;
        this.orders = null;
        this.limitOrdersAsk = null;
        this.limitOrdersBid = null;
        this.stopOrdersAsk = null;
        this.stopOrdersBid = null;
        this.eventsEmitter = null;
        this.symbol = null;
        this.logger = null;
        this.timeProvider = null;
        this.ordersMemoryManager = null;
        this.packageHeader = null;
        this.logBuilder = null;
        this.tempMutableString = null;
        this.originalOrderId = null;
        this.orderId = null;
        this.heapArrayForDFS = null;
    }
}
