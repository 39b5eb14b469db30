package lansaren.quoteflow.matchingengine;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.qsrv.hf.pub.InstrumentType;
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
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEntryRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiEventInfo;
import lansaren.timebase.api.messages.trade.TradeApiMessageInterface;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.BookResetEntryInfo;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.util.collections.CharSequenceSet;
import lansaren.util.collections.generated.IntegerArrayList;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.BufferedLinkedList;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.HeapHelper;
import rtmath.containers.HeapWithDictionary;
import rtmath.containers.MutableString;
import rtmath.containers.ObjHashSet;
import rtmath.containers.ObjObjPair;
import rtmath.containers.ObjToObjHashMap;
import rtmath.containers.generated.LongObjPair;
import rtmath.containers.generated.LongToBoolHashMap;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

public class QFMatchingEngine implements MatchingEngine {
    /**
     * Eight random characters, filled in the constructor, placed between the client order id and
     * the appended source id in every internal key used by orders, waitingOrders and the four
     * heaps.
     */
    private BinaryAsciiString uniqueUUID = new BinaryAsciiString();
    /**
     * Callback objects passed to timeProvider.addBreakPoint: GTDConsumer for GTD and DAY expiry,
     * waitingConsumer for parked contingent primaries, idConsumer for remembered executed OUO ids.
     */
    private GTDConsumer GTDConsumer = new GTDConsumer(this);
    private WaitingConsumer waitingConsumer = new WaitingConsumer(this);
    private IdConsumer idConsumer = new IdConsumer(this);
    private ArrayList<Consumer<PackageHeaderInfo>> marketConsumers = new ArrayList<>();
    private ArrayList<Consumer<OrderEventInfo>> orderEventConsumers = new ArrayList<>();

    /**
     * Every order resting in a limit or stop heap, keyed by internal id; parked contingent orders
     * are kept apart in waitingOrders, and the new-order duplicate checks look in both maps.
     */
    private ObjectToObjectHashMap<BinaryAsciiString, MEOrder> orders = new ObjectToObjectHashMap<>();
    /**
     * OSO and OSO_AND_OUO orders that may not trade yet, keyed by internal id; tryLinking and
     * changeLinkedOrder take them out when a partner links or fills.
     */
    private ObjectToObjectHashMap<BinaryAsciiString, MEOrder> waitingOrders = new ObjectToObjectHashMap<>();
    /**
     * FIFO of contingent legs released for trading; execWaitingOrders drains it after book
     * changes, so a leg released during a match is processed only after the aggressor is finished.
     */
    private BufferedLinkedList<MEOrderInfo> waitingOrdersList = new BufferedLinkedList<>();

    /**
     * Heaps with id lookup, so an order can be removed by key as well as popped; limit heaps use
     * limitComparator, stop heaps stopComparator, and peekValue gives the top order.
     */
    private HeapWithDictionary<MEOrderInfo, BinaryAsciiString> limitOrdersAsk;
    private HeapWithDictionary<MEOrderInfo, BinaryAsciiString> limitOrdersBid;
    private HeapWithDictionary<MEOrderInfo, BinaryAsciiString> stopOrdersAsk;
    private HeapWithDictionary<MEOrderInfo, BinaryAsciiString> stopOrdersBid;

    /**
     * Fills reused event objects (orderNewEvent, execution, orderCancelledEvent and others) that
     * are then passed to sendOrderEvent; each fill overwrites the previous contents, so an event
     * is sent before the same kind is filled again.
     */
    private TradeEventsEmitter eventsEmitter;

    /**
     * Sum of remaining quantity of resting LIMIT orders per side, kept in step on add, fill,
     * cancel, correction and OUO sync; the FOK gate for market and triggered stop orders compares
     * against these totals.
     */
    private @Decimal
    long totalSizeAsk = Decimal64Utils.ZERO;
    private @Decimal long totalSizeBid = Decimal64Utils.ZERO;

    private CharSequence symbol;
    private LogProcessor logger;
    private TimeProvider timeProvider;
    /**
     * Shared request that initStopLimit fills from a triggered STOP_LIMIT order so it can be fed
     * through the request-based processLimitOrder; each trigger overwrites it.
     */
    private OrderNewRequest stopLimitOrder;

    /**
     * Object pools: orders and attribute copies come from getNew and go back through
     * returnOrderToPool or attributesMemoryManager.delete once nothing refers to them.
     */
    private APMemoryManager<MEOrder> ordersMemoryManager;
    private APMemoryManager<CustomAttribute> attributesMemoryManager;
    private APMemoryManager<BinaryAsciiString> orderIdMemoryManager;

    /**
     * packageHeader collects L3 and trade entries during one request and is cleared after sending;
     * snapshotHeader is filled only by getSnapshot, so snapshot entries never leak into
     * incremental updates.
     */
    private ExtendedPackageHeader packageHeader;
    private ExtendedPackageHeader snapshotHeader;

    /**
     * Scratch buffers from the pools, reused for logging, reject texts and key building;
     * originalOrderId, orderStatusRequestOrderId and orderId are overwritten whenever a key is
     * built, so a value read from them holds only until the next build.
     */
    private MutableString logBuilder;
    private StringBuilder stringBuilderForRequests;
    private MutableString tempMutableString;
    private BinaryAsciiString originalOrderId;
    private BinaryAsciiString orderStatusRequestOrderId;
    private BinaryAsciiString orderId;

    /**
     * Incremented once per sendRequest and passed to initOrder for each order built while handling
     * it, so orders from later requests carry a larger value.
     */
    private long timer = 0;
    private long exchangeId;
    /**
     * Set to PREVENT_SELF_TRADING by the constructor until setSelfTradingMode changes it; traders
     * in selfTradingUsersMode get the opposite mode.
     */
    private SelfTradingMode selfTradingMode;

    //for DFS
    private @Decimal
    long remainingSizeForDFS;
    /**
     * Inputs and running result of depthFirstSearchHeap, set by canFillOrKill just before the walk
     * so the recursion only needs the node index; sideForDFS is the resting side.
     */
    private Side sideForDFS;
    private Object[] heapArrayForDFS;
    private @Decimal
    long priceForDFS;
    private long heapCountForDFS;

    /**
     * True while a listener runs; sendRequest throws while it is set, so a listener cannot start a
     * nested request while the shared events and buffers are in use.
     */
    private boolean isOnCallback = false;

    /**
     * 86,400,000 ms; a DAY order's expiry is the next multiple of this after the current time.
     */
    private static final long MILLISECOND_IN_DAY = 86400000L;
    /**
     * Used only as MILLISECONDS_IN_MINUTE*10 = 600,000 ms, the lifetime of a parked primary
     * without a partner and of a remembered executed OUO id.
     */
    private static final long MILLISECONDS_IN_MINUTE = 60000L;


    private InstrumentType instrumentType = InstrumentType.CUSTOM;

    /**
     * Attribute list from the pools that initStopLimit puts on stopLimitOrder when the stop order
     * was post-only; otherwise the attributes are nulled.
     */
    final ObjectArrayList<CustomAttributeInfo> postOnlyOrderAttribute; //for process Post Only order

    private boolean processHistoricalOrders = false; //may add timers to developer's timer provider, or to matching engine's timer provider
    /**
     * In replay, GTD and DAY orders are put here instead of getting a breakpoint; scheduleTimers
     * later turns each entry into a breakpoint or an immediate expiry and empties the map.
     */
    private ObjToObjHashMap<BinaryAsciiString, MEOrder> scheduledTimers = new ObjToObjHashMap<>(null); //store GTD orders by order id, instead useTimeStampProvider for hold order's priority


    //Various fields for inter exchange linkage. Mentions of this will be called the OUO for "one update other".
    private final int CONTINGENCY_TYPE = 1385;
    /**
     * Values of attribute CONTINGENCY_TYPE (1385) that select OUO, OSO or OSO_AND_OUO linkage;
     * LINKED_ORDER_ID_KEY (583) holds the partner's client order id.
     */
    private final CharSequence OUO_ORDER_VALUE = "3";
    private final CharSequence OSO_ORDER_VALUE = "2";
    private final CharSequence OSO_AND_OUO_ORDER_VALUE = "100";
    private final int LINKED_ORDER_ID_KEY = 583;

    /**
     * Attribute keys copied from requests onto orders and from orders onto outgoing events; an
     * empty map turns copying off.
     */
    private final LongToBoolHashMap copiedAttributesId = new LongToBoolHashMap(false);

    /**
     * Traders for whom execNewOrder inverts the engine-wide selfTradingMode.
     */
    private final CharSequenceSet selfTradingUsersMode = new CharSequenceSet(); //set of users when process order by other self trading mode

    /**
     * Attribute key whose value getReservedBalance parses as the spending limit of an aggressor.
     */
    private final int RESERVED_BALANCE_KEY = 7227;
    /**
     * Internal ids of OUO orders that filled before any partner linked to them; processNewOrder
     * cancels a partner naming one of them, and idConsumer's breakpoint removes each after 10
     * minutes.
     */
    private final ObjHashSet<BinaryAsciiString> executedLinkedOrders = new ObjHashSet<BinaryAsciiString>();

    /**
     * Reused holder passed to GTDConsumer.accept when scheduleTimers finds an order already past
     * its expiry.
     */
    LongObjPair<MEOrder> pairForExpiredTime = new LongObjPair<MEOrder> ();
    /**
     * Reused (order type, time in force) pair that the isValid methods fill and look up in
     * eligibleOrderParameters.
     */
    ObjObjPair<OrderType, TimeInForce> objObjPairForValidation = new ObjObjPair<>();

    private ArrayList<ObjObjPair<OrderType, TimeInForce>> eligibleOrderParameters = null;

    /**
     * When true, stop triggers compare with lastAskPrice and lastBidPrice from processBBOData
     * instead of the heap tops; positive infinity ask and negative infinity bid mean no external
     * quote.
     */
    boolean useExternalFeedForStopOrders = false;
    @Decimal long lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
    @Decimal long lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;

    /**
     * Only INFO turns on logging of requests and outgoing events; every other level leaves those
     * messages off.
     */
    private Severity minSeverity = Severity.WARNING;

    public QFMatchingEngine(CharSequence symbol, long exchangeId, TimeProvider timeProvider, long sourceId,
                            Comparator<MEOrderInfo> limitComparator, Comparator<MEOrderInfo> stopComparator,
                            QFMatchingEnginePools pools) {
        this.symbol = symbol;
        this.selfTradingMode = SelfTradingMode.PREVENT_SELF_TRADING;
        this.timeProvider = timeProvider;
        this.exchangeId = exchangeId;
        this.eventsEmitter = new TradeEventsEmitter(symbol, exchangeId, timeProvider, sourceId);

        this.ordersMemoryManager = pools.ordersMemoryManager;
        this.attributesMemoryManager = pools.attributesMemoryManager;
        this.orderIdMemoryManager = pools.binaryAsciiStringManager;

        this.packageHeader = pools.packageHeader;
        this.snapshotHeader = pools.snapshotHeader;
        this.logBuilder = pools.logBuilder;
        this.stringBuilderForRequests = pools.stringBuilderForRequests;
        this.tempMutableString = pools.tempMutableString;
        this.originalOrderId = pools.originalOrderId;
        this.orderId = pools.orderId;
        this.stopLimitOrder = pools.stopLimitRequest;
        this.orderStatusRequestOrderId = pools.orderStatusRequestOrderId;
        // Both pooled headers are stamped with the symbol here; no other method in this class sets
        // it.
        pools.packageHeader.setSymbol(symbol);
        pools.snapshotHeader.setSymbol(symbol);
        this.postOnlyOrderAttribute = pools.customAttributes;

        limitOrdersAsk = new HeapWithDictionary<MEOrderInfo, BinaryAsciiString>(limitComparator);
        limitOrdersBid = new HeapWithDictionary<MEOrderInfo, BinaryAsciiString>(limitComparator);
        stopOrdersAsk = new HeapWithDictionary<MEOrderInfo, BinaryAsciiString>(stopComparator);
        stopOrdersBid = new HeapWithDictionary<MEOrderInfo, BinaryAsciiString>(stopComparator);

        // Fills uniqueUUID with eight chars whose codes are nextInt(126) + 1, so 1 to 126 and
        // never zero.
        Random random = new Random();
        for (int i = 0; i < 8; ++ i) {
            uniqueUUID.append((char)(random.nextInt(126) + 1));
        }
    }

    public QFMatchingEngine(CharSequence symbol, long exchangeId, TimeProvider timeProvider, long sourceId,
                            Comparator<MEOrderInfo> limitComparator, Comparator<MEOrderInfo> stopComparator) {
        // Without pools passed in, a new QFMatchingEnginePools gives this engine its own buffers
        // and managers.
        this(symbol, exchangeId, timeProvider, sourceId, limitComparator, stopComparator, new QFMatchingEnginePools());
    }


    /**
     * Enters replay: listeners get nothing, correctOrder is allowed, GTD expiry is not checked
     * against the request time, and GTD timers go to scheduledTimers instead of the timeProvider.
     */
    public void startProcessingHistoricalEvents() {
        processHistoricalOrders = true;
    }

    public void stopProcessingHistoricalEvents() {
        // A second call while not replaying returns here, so no duplicate snapshot is sent.
        if (!processHistoricalOrders) {
            return;
        }
        // The flag is cleared before the snapshot goes out because notifyConsumers drops every
        // event while it is set.
        processHistoricalOrders = false;

        //after rebuild orderbook we send it's snapshot
        sendMarketDataEvent((ExtendedPackageHeader) getSnapshot(), PackageType.VENDOR_SNAPSHOT);

        // Timers are armed after the snapshot, so any immediate expiry of a past-due order is
        // reported after listeners received the rebuilt book.
        scheduleTimers();

    }

    /**
     * processHistoricalOrders is already false here, so the expiry path through removeOrder
     * deletes breakpoints rather than scheduledTimers entries, and the map is not changed while
     * being iterated.
     */
    private void scheduleTimers() {
        for (long iterator = scheduledTimers.getFirst(); iterator != -1L; iterator = scheduledTimers.getNext(iterator)) {
            final MEOrder order = scheduledTimers.getValueAt(iterator);
            // An expireTime equal to the current time still gets a breakpoint; only a strictly
            // earlier one expires at once.
            if (order.expireTime >= timeProvider.getCurrentTime()) {
                 order.GTDIndexInTimeProvider = timeProvider.addBreakPoint(order.expireTime, order, GTDConsumer, 0);
            } else {
                // -1 marks that no breakpoint exists, so removeOrder skips deleteBreakPoint for
                // this order.
                order.GTDIndexInTimeProvider = -1L;
                pairForExpiredTime.init(order.expireTime, order);
                GTDConsumer.accept(pairForExpiredTime);
            }
        }

        scheduledTimers.clear();
    }

    public QFMatchingEngine(CharSequence symbol, long exchangeId, TimeProvider timeProvider, long sourceId) {
        this(symbol, exchangeId, timeProvider, sourceId, new LimitOrdersComparator(), new StopOrdersComparator());
    }

    public QFMatchingEngine(CharSequence symbol, long exchangeId, TimeProvider timeProvider, long sourceId, QFMatchingEnginePools pools) {
        this(symbol, exchangeId, timeProvider, sourceId, new LimitOrdersComparator(), new StopOrdersComparator(), pools);
    }
    
    
    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public void setInstrumentType(InstrumentType instrumentType) {
        this.instrumentType = instrumentType;
    }

    //NULL for any param combination
    public ArrayList<ObjObjPair<OrderType, TimeInForce>> getEligibleOrderParameters() {
        return eligibleOrderParameters;
    }

    public void setEligibleOrderParameters(ArrayList<ObjObjPair<OrderType, TimeInForce>> eligibleOrderParameters) {
        this.eligibleOrderParameters = eligibleOrderParameters;
    }

    /**
     * Switches stop triggering between heap tops and processBBOData prices; it takes effect at the
     * next trigger check.
     */
    public void setUseExternalFeedForStopOrders(boolean useExternalFeedForStopOrders) {
        this.useExternalFeedForStopOrders = useExternalFeedForStopOrders;
    }

    public void setUsersWithOtherSelfTradingMode(ArrayList<CharSequence> tradersId) {
        // A null list leaves the current set unchanged; any other list replaces it completely.
        if (tradersId == null) {
            return;
        }

        selfTradingUsersMode.clear();
        for (int i = 0; i < tradersId.size(); ++ i) {
            selfTradingUsersMode.addCharSequence(tradersId.get(i));
        }
    }

    public void setCopiedAttributesId(IntegerArrayList attributesId) {
        // Replaces the copied keys; an empty list turns copying off, since both copy helpers
        // return early on an empty map.
        copiedAttributesId.clear();

        for (int i = 0; i < attributesId.size(); ++ i) {
            copiedAttributesId.set(attributesId.get(i), true);
        }
    }

    /**
     * Adds pooled copies of the selected attributes to an outgoing event, creating its list when
     * it has none; attributes lacking a key or value are skipped, and removeAttributes returns the
     * copies after sending.
     */
    private void appendCopiedAttributes(ObjectList<CustomAttributeInfo> source, OrderEventInfo eventInfo) {
        if (source == null || copiedAttributesId.isEmpty()) {
            return;
        }

        if (!eventInfo.hasAttributes()) {
            ((TradeApiMessageInterface) eventInfo).setAttributes(new ObjectArrayList<CustomAttributeInfo>());
        }

        ObjectArrayList<CustomAttributeInfo> destination = (ObjectArrayList<CustomAttributeInfo>) eventInfo.getAttributes();

        for (int i = 0; i < source.size(); ++ i) {
            CustomAttributeInfo attribute = source.get(i);
            if (attribute.hasKey() && attribute.hasValue() && copiedAttributesId.get(attribute.getKey())) {
                CustomAttribute copiedAttribute = attributesMemoryManager.getNew();
                copiedAttribute.copyFrom(attribute);
                destination.add(copiedAttribute);
            }
        }
    }

    /**
     * Same filter as appendCopiedAttributes but stores the copies on the order, where
     * returnOrderToPool frees them; later events for the order copy from order.attributes again.
     */
    private void setCopiedAttributes(ObjectList<CustomAttributeInfo> source, MEOrder order) {
        if (source == null || copiedAttributesId.isEmpty()) {
            return;
        }

        ObjectArrayList<CustomAttributeInfo> destination = order.attributes;

        for (int i = 0; i < source.size(); ++ i) {
            CustomAttributeInfo attribute = source.get(i);
            if (attribute.hasKey() && attribute.hasValue() && copiedAttributesId.get(attribute.getKey())) {
                CustomAttribute copiedAttribute = attributesMemoryManager.getNew();
                copiedAttribute.copyFrom(attribute);
                destination.add(copiedAttribute);
            }
        }
    }

    


    public void processBBOData(PackageHeaderInfo packageHeaderInfo) {
        assert(CharSequenceUtils.equals(packageHeaderInfo.getSymbol(), symbol));

        // Only L1 entries move the external prices, and a LEVEL_ONE book reset clears both to the
        // no-quote infinities; other entry kinds are ignored.
        boolean wasAskSide = false;
        boolean wasBidSide = false;
        for (int i = 0; i < packageHeaderInfo.getEntries().size(); ++ i) {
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
                if (bookResetEntry.getModelType() == DataModelType.LEVEL_ONE) {
                    lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
                    lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;
                }
            }//there isn't trade update, skip it if present
        }

        // A snapshot replaces the whole top of book, so a side absent from it is cleared: an
        // ask-only snapshot sets lastBidPrice back to negative infinity.
        if (packageHeaderInfo.getPackageType() == PackageType.VENDOR_SNAPSHOT) {
            if (wasAskSide && !wasBidSide) {
                lastBidPrice = Decimal64Utils.NEGATIVE_INFINITY;
            } else if (wasBidSide && !wasAskSide) {
                lastAskPrice = Decimal64Utils.POSITIVE_INFINITY;
            }
        }

        //after update BBO we can execute some stop order
        if (useExternalFeedForStopOrders) {
            // Stops go first; legs released by any fills they cause are then processed by
            // execWaitingOrders.
            execStopOrders();
            execWaitingOrders();
        }
        // This runs outside sendRequest, so the market data of triggered stops is sent here.
        if (packageHeader.getEntries().size() > 0) {
            sendMarketDataEvent(packageHeader);
        }
    }

    /**
     * Tells whether a limit price would trade at once against the opposite best, as used for
     * post-only orders: a buy at 100 with best ask 100 is aggressive. An empty opposite side is
     * never aggressive.
     */
    private boolean isAggressive(@Decimal long price, Side side) {
        if (side == Side.BUY) {
            if (limitOrdersAsk.getCount() == 0) {
                return false;
            }
            return Decimal64Utils.isGreaterOrEqual(price, limitOrdersAsk.peekValue().getPrice());
        } else {
            if (limitOrdersBid.getCount() == 0) {
                return false;
            }
            return Decimal64Utils.isLessOrEqual(price, limitOrdersBid.peekValue().getPrice());
        }
    }

    //Returns true if resting opposite orders at acceptable prices can fill the whole size.
    private boolean canFillOrKill(@Decimal long price, @Decimal long size, Side side) {
        // Switches side to the resting side and picks its heap: a BUY order checks asks and stops
        // at an ask above its limit, a SELL order checks bids and stops at a bid below its limit.
        HeapWithDictionary<MEOrderInfo, BinaryAsciiString> heap = limitOrdersAsk;

        if (side == Side.BUY) {
            side = Side.SELL;
        } else {
            side = Side.BUY;
            heap = limitOrdersBid;
        }

        Object[] orders = HeapHelper.getValues(heap);

        // Non-heap storage is walked from the last slot towards slot 0, stopping at the first
        // out-of-range price, so the count depends on the best prices sitting at the end. Example:
        // buy 10 at 100 with asks 99x4, 100x5, 101x3 met best first leaves 6, then 1, then stops
        // at 101 and returns false.
        if (!HeapHelper.isHeap(heap)) {
            //ALERT: in current impl we do this trick ONLY for arrayList impl.
            long remainingSize = size;
            for (int i = heap.getCount() - 1; i >= 0 ; --i) {
                MEOrder order = (MEOrder) orders[i];

                if (side == Side.BUY ? Decimal64Utils.isLess(order.price, price) : Decimal64Utils.isGreater(order.price, price)) {
                    return false;
                }
                remainingSize = Decimal64Utils.subtract(remainingSize, order.remainingQuantity);

                if (Decimal64Utils.isLessOrEqual(remainingSize, Decimal64Utils.ZERO)) {
                    return true;
                }
            }
            return false;
        } else {
            // Heap storage: the search state goes into the DFS fields and the walk starts at the
            // root; the order is fillable when the walk brings the remaining size to zero or
            // below.
            remainingSizeForDFS = size;
            heapCountForDFS = heap.getCount();
            priceForDFS = price;
            sideForDFS = side;
            heapArrayForDFS = orders;

            depthFirstSearchHeap(0);

            if (Decimal64Utils.isLessOrEqual(remainingSizeForDFS, Decimal64Utils.ZERO)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Walks the heap array as a binary tree, children of node i at 2i+1 and 2i+2, subtracting each
     * in-range order's remaining size. An out-of-range node ends its branch without visiting its
     * children, and once the size is covered no more nodes are visited. With 7 orders, node 1's
     * children are 3 and 4, and any index of 7 or more returns at once.
     */
    private void depthFirstSearchHeap(int vertexIndex) {
        if (vertexIndex >= heapCountForDFS) {
            return;
        }

        MEOrder order = (MEOrder)heapArrayForDFS[vertexIndex];

        // sideForDFS is the resting side: a bid below the sell limit or an ask above the buy limit
        // ends the branch.
        if (sideForDFS == Side.BUY) {
            if (Decimal64Utils.isLess(order.price, priceForDFS)) {
                return;
            }
        } else {
            if (Decimal64Utils.isGreater(order.price, priceForDFS)) {
                return;
            }
        }

        remainingSizeForDFS = Decimal64Utils.subtract(remainingSizeForDFS, order.remainingQuantity);

        if (Decimal64Utils.isGreater(remainingSizeForDFS, Decimal64Utils.ZERO)) {
            depthFirstSearchHeap((vertexIndex << 1) + 1);
        }

        if (Decimal64Utils.isGreater(remainingSizeForDFS, Decimal64Utils.ZERO)) {
            depthFirstSearchHeap((vertexIndex << 1) + 2);
        }

    }

    public SelfTradingMode getSelfTradingMode() {
        return selfTradingMode;
    }

    public void setSelfTradingMode(SelfTradingMode selfTradingMode) {
        this.selfTradingMode = selfTradingMode;
    }

    @Override
    public void addOnMarketDataListener(Consumer<PackageHeaderInfo> onMarketDataListener) {
        marketConsumers.add(onMarketDataListener);
    }

    @Override
    public void removeOnMarketDataListener(Consumer<PackageHeaderInfo> onMarketDataListener) {
        marketConsumers.remove(onMarketDataListener);
    }

    @Override
    public CharSequence getSymbol() {
        return symbol;
    }

    private <T> void notifyConsumers(ArrayList<Consumer<T>> consumersList, T context) {
        // In replay nothing is delivered or logged, so the book can be rebuilt silently.
        if (processHistoricalOrders) { //if we processing historical orders, not need notify any consumer
            return;
        }

        if (minSeverity == Severity.INFO) {
            if (context instanceof PackageHeaderInfo) {
                log(Severity.INFO, null, logBuilder.clear().append("QFMatchingEngine send event: ").append(((PackageHeaderInfo)context).toString(stringBuilderForRequests)));
            } else if (context instanceof TradeApiEventInfo) {
                log(Severity.INFO, null, logBuilder.clear().append("You send request to QFMatchingEngine: ").append(((TradeApiEventInfo)context).toString(stringBuilderForRequests)));
            }
        }

        // Listeners run in registration order; one that throws is logged at ERROR and the rest
        // still run, and isOnCallback is reset on both paths so sendRequest works after the loop.
        for (int i = 0; i < consumersList.size(); ++i) {
            try {
                isOnCallback = true;
                consumersList.get(i).accept(context);
                isOnCallback = false;
            } catch (Throwable e) {
                isOnCallback = false;
                LogMessageGenerator.generateLogMessage(logBuilder, getSymbol(), exchangeId, timeProvider.getCurrentTime(),
                                                        null, (short) -1, "error in event's processing");
                log(Severity.ERROR, e, logBuilder);
            }
        }
    }

    @Override
    public void correctOrder(CharSequence orderId, long sourceId, @Decimal long remainingQuantity, @Decimal long cumulativeQuantity, @Decimal long averagePrice) {
        // Changes the fill state of a live order, allowed only during replay; remaining must be
        // finite and above zero, cumulative finite and not negative.
        if (!processHistoricalOrders){ //we can't correct order when we not in replay
            log(Severity.WARNING, null , "Can't correct orders in leader mode.");
            return;
        }

        if (Decimal64Utils.isInfinity(remainingQuantity) || Decimal64Utils.isNaN(remainingQuantity)
            || Decimal64Utils.isLessOrEqual(remainingQuantity, Decimal64Utils.ZERO)) {
            log(Severity.WARNING, null, "Incorrect remaining quantity. We can't correct remQty to this value");
            return;
        }

        if (Decimal64Utils.isInfinity(cumulativeQuantity) || Decimal64Utils.isNaN(cumulativeQuantity)
            || Decimal64Utils.isLess(cumulativeQuantity, Decimal64Utils.ZERO)) {
            log(Severity.WARNING, null, "Incorrect cumulative quantity. We can't correct cumQty to this value");
            return;
        }

        // Builds the internal key from client id, uniqueUUID and source id, the same way request
        // handling does.
        BinaryArrayUtils.assign(this.orderId, orderId);
        this.orderId.append(uniqueUUID);
        this.orderId.appendFastHex(sourceId);

        MEOrder order = orders.get(this.orderId, null);
        if (order == null){ //order must exist for it correction
            log(Severity.WARNING, null,"Unknown order. Can't correct it");
            return;
        }

        // Only LIMIT orders count in the side totals, so only they adjust them, by the difference:
        // remaining corrected from 10 to 7 subtracts 3 from the side total.
        if (order.orderType == OrderType.LIMIT) {
            if (order.side == Side.BUY)
                totalSizeBid = Decimal64Utils.add(totalSizeBid, Decimal64Utils.subtract(remainingQuantity, order.remainingQuantity));
            else
                totalSizeAsk = Decimal64Utils.add(totalSizeAsk, Decimal64Utils.subtract(remainingQuantity, order.remainingQuantity));
        }
        order.averagePrice = averagePrice;
        order.cumulativeQuantity = cumulativeQuantity;
        order.remainingQuantity = remainingQuantity;
    }

    private void sendOrderEvent(ObjectList<CustomAttributeInfo> attributesSource, OrderEventInfo orderEventInfo) {
        // Copied attributes are attached just for the notification and returned to the pool right
        // after; listeners see the event's attributes only during their call.
        appendCopiedAttributes(attributesSource, orderEventInfo);
        notifyConsumers(orderEventConsumers, orderEventInfo);
        removeAttributes(orderEventInfo);
    }

    /*
    * PackageHeader is sent to market data consumers and cleared afterwards.
    * **/
    private void sendMarketDataEvent(ExtendedPackageHeader packageHeader) {
        // Incremental updates are the default kind for flushing accumulated book changes.
        sendMarketDataEvent(packageHeader, PackageType.INCREMENTAL_UPDATE);
    }

    private void sendMarketDataEvent(ExtendedPackageHeader packageHeaderInfo, PackageType packageType) {
        // Stamps time, package type and instrument type, notifies, then clears the header so the
        // next request starts without entries.
        packageHeaderInfo.setTimeStampMs(timeProvider.getCurrentTime());
        packageHeaderInfo.setPackageType(packageType);
        packageHeaderInfo.setInstrumentType(instrumentType);

        notifyConsumers(marketConsumers, packageHeaderInfo);

        packageHeaderInfo.clear();
    }
    private void log(Severity severity, Throwable e, CharSequence str) {
        // Messages are dropped when no logger has been set.
        if (logger != null) {
            logger.onLogEvent(this, severity, e, str);
        }
    }

    private boolean checkAttributeValue(ObjectList<CustomAttributeInfo> attrs, int key, CharSequence value) {
        // Only the first attribute with the key is compared: if it holds another value the result
        // is false even when a later duplicate matches. Attributes without a key are skipped.
        for (int i = 0; i < attrs.size(); ++ i) {
            if (attrs.get(i).hasKey() && attrs.get(i).getKey() == key) {
                return CharSequenceUtils.equals(attrs.get(i).getValue(), value);
            }
        }
        return false;
    }

    private boolean hasAttributeValue(ObjectList<CustomAttributeInfo> attrs, int key) {
        // True when any attribute has the key, whatever its value.
        for (int i = 0; i < attrs.size(); ++ i) {
            if (attrs.get(i).hasKey() && attrs.get(i).getKey() == key) {
                return true;
            }
        }
        return false;
    }

    private CharSequence getAttributeValue(ObjectList<CustomAttributeInfo> attrs, int key) {
        // Value of the first attribute with the key, or null when none has it; callers treat null
        // as absent.
        for (int i = 0; i < attrs.size(); ++i) {
            if (attrs.get(i).hasKey() && attrs.get(i).getKey() == key) {
                return attrs.get(i).getValue();
            }
        }
        return null;
    }

    private void sendCancelReplaceReject(OrderReplaceRequestInfo cancelReplaceRequest, int vendorReason, int lansarenReason, MutableString text) {
        // The reject carries the current status of the order being replaced, from getOrderStatus,
        // or REJECTED when it is unknown.
        eventsEmitter.fillOrderReplaceRejectEvent(cancelReplaceRequest.getOriginalOrderId(), cancelReplaceRequest.getOrderId(),
                    cancelReplaceRequest.getSourceId(), vendorReason, lansarenReason, text, cancelReplaceRequest.getTraderId(), cancelReplaceRequest.getAccount(),
                    getOrderStatus(cancelReplaceRequest.getOriginalOrderId(), cancelReplaceRequest.getSourceId()));
        sendOrderEvent(cancelReplaceRequest.getAttributes(), eventsEmitter.cancelReplaceRejectEvent);
    }

    private OrderStatus getOrderStatus(CharSequence originalOrderId, long sourceId) {
        // Uses its own buffer for the key, leaving the request's orderId and originalOrderId
        // buffers untouched.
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

    private void sendCancelReject(OrderCancelRequestInfo cancelRequest, int vendorReason, int lansarenReason, MutableString text) {
        eventsEmitter.fillOrderCancelRejectEvent(cancelRequest.getRequestId(), cancelRequest.getOrderId(),
                cancelRequest.getSourceId(), vendorReason, lansarenReason, text, cancelRequest.getTraderId(), cancelRequest.getAccount());
        sendOrderEvent(cancelRequest.getAttributes(), eventsEmitter.cancelRejectEvent);
    }

    private void rejectNewOrder(OrderNewRequestInfo newOrder, int vendorReason, int lansarenReason, MutableString text) {
        // A rejected new order has no MEOrder, so the event is built only from the request's
        // fields.
        eventsEmitter.fillOrderRejectEvent(newOrder.getOrderId(), newOrder.getSourceId(), vendorReason, lansarenReason, text, newOrder.getTraderId(), newOrder.getAccount());
        sendOrderEvent(newOrder.getAttributes(), eventsEmitter.orderRejectedEvent);
    }

    //sends a reject event when the request is invalid
    private boolean isValid(OrderNewRequestInfo newOrderSingleModel) {
        // Checks run in a fixed order and the first failure sends one reject and returns false;
        // post-only (attribute 18 with value "6") is read first because two later checks need it.
        // Reason codes are passed on unchanged.
        final boolean isPostOnly = newOrderSingleModel.hasAttributes() && checkAttributeValue(newOrderSingleModel.getAttributes(), 18, "6");

        if (!newOrderSingleModel.hasSide()) {
            rejectNewOrder(newOrderSingleModel, 11, 7, tempMutableString.assign("NewOrder is missing Side."));
            return false;
        }

        if (!newOrderSingleModel.hasQuantity() || Decimal64Utils.isLessOrEqual(newOrderSingleModel.getQuantity(), Decimal64Utils.ZERO)) {

            rejectNewOrder(newOrderSingleModel, 13, 1, tempMutableString.assign("NewOrder is missing Quantity or Quantity is negative."));
            return false;
        }

        if (!newOrderSingleModel.hasSymbol()) {
            rejectNewOrder(newOrderSingleModel, 1, 2, tempMutableString.assign("NewOrder is missing Symbol"));
            return false;
        }

        if (!newOrderSingleModel.hasOrderId()) {
            rejectNewOrder(newOrderSingleModel, 11, 0, tempMutableString.assign("NewOrder is missing OrderId"));
            return false;
        }

        if (!newOrderSingleModel.hasTraderId()) {
            rejectNewOrder(newOrderSingleModel, 11, 0, tempMutableString.assign("NewOrder is missing TraderId"));
            return false;
        }

        if (newOrderSingleModel.getTimeInForce() != TimeInForce.DAY
            && newOrderSingleModel.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL
            && newOrderSingleModel.getTimeInForce() != TimeInForce.GOOD_TILL_DATE
            && newOrderSingleModel.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL
            && newOrderSingleModel.getTimeInForce() != TimeInForce.FILL_OR_KILL) {

            rejectNewOrder(newOrderSingleModel, 0, 4, tempMutableString.assign("QFMatchingEngine supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE and IMMEDIATE_OR_CANCEL and FILL_OR_KILL orders"));
            return false;
        }

        // The expiry is compared with the request's own timestamp, not the timeProvider; in replay
        // the check is skipped, so recorded GTD orders already past due can be rebuilt and are
        // then expired by scheduleTimers.
        if (!processHistoricalOrders
            && newOrderSingleModel.getTimeInForce() == TimeInForce.GOOD_TILL_DATE
            && newOrderSingleModel.getExpireTime() <= newOrderSingleModel.getTimeStampMs()) {

            rejectNewOrder(newOrderSingleModel, 0, 4, tempMutableString.assign("You try to send order with incorrect expire time (less than current time)"));
            return false;
        }

        if (isPostOnly && (newOrderSingleModel.getTimeInForce() != TimeInForce.DAY
            && newOrderSingleModel.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL
            && newOrderSingleModel.getTimeInForce() != TimeInForce.GOOD_TILL_DATE)) {

            rejectNewOrder(newOrderSingleModel, 0, 4, tempMutableString.assign("QFMatchingEngine supports Post Only option only with DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE"));
            return false;
        }

        // A limit price is required, so post-only passes for LIMIT and STOP_LIMIT and is rejected
        // for STOP and MARKET.
        if (isPostOnly && !newOrderSingleModel.hasLimitPrice()) {
            rejectNewOrder(newOrderSingleModel, 0, 4, tempMutableString.assign("QFMatchingEngine supports Post Only option only with LIMIT and STOP_LIMIT orders"));
            return false;
        }
        // The type is inferred from the prices: both gives STOP_LIMIT, limit only LIMIT, stop only
        // STOP, neither MARKET. Example: stop and limit prices with GOOD_TILL_CANCEL pass only if
        // (STOP_LIMIT, GOOD_TILL_CANCEL) is in the list.
        if (eligibleOrderParameters != null) {
            objObjPairForValidation.setSecond(newOrderSingleModel.getTimeInForce());

            if (newOrderSingleModel.hasLimitPrice() && newOrderSingleModel.hasStopPrice()) {
                objObjPairForValidation.setFirst(OrderType.STOP_LIMIT);
            } else if (newOrderSingleModel.hasLimitPrice()) {
                objObjPairForValidation.setFirst(OrderType.LIMIT);
            } else if (newOrderSingleModel.hasStopPrice()){
                objObjPairForValidation.setFirst(OrderType.STOP);
            } else {
                objObjPairForValidation.setFirst(OrderType.MARKET);
            }

            if (!eligibleOrderParameters.contains(objObjPairForValidation)) {
                rejectNewOrder(newOrderSingleModel, 0, 6,
                        tempMutableString.assign("QFMatchingEngine supports only OrderType/TimeInForce parameters from eligible list"));
                return false;
            }
        }

        assert (CharSequenceUtils.equals(symbol, newOrderSingleModel.getSymbol()));
        assert (newOrderSingleModel.getExchangeId() == exchangeId);

        return true;
    }

    //sends a reject event when the request is invalid
    private boolean isValid(OrderCancelRequestInfo cancelRequest) {
        // A cancel needs only symbol and order id; whether the id is live is checked in
        // processCancelRequest.
        if (!cancelRequest.hasSymbol()) {
            sendCancelReject(cancelRequest, 99, 2, tempMutableString.assign("CancelRequest is missing field Symbol."));
            return false;
        }

        if (!cancelRequest.hasOrderId()) {
            sendCancelReject(cancelRequest, 99, 0, tempMutableString.assign("CancelRequest is missing OriginalOrderId"));
            return false;
        }

        assert (CharSequenceUtils.equals(symbol, cancelRequest.getSymbol()));

        return true;
    }


    //sends a reject event when the request is invalid
    private boolean isValid(OrderReplaceRequestInfo cancelReplaceRequest) {
        // Same checks as for a new order plus the original id, ordered differently: quantity first
        // and side after trader id.
        final boolean isPostOnly = cancelReplaceRequest.hasAttributes() && checkAttributeValue(cancelReplaceRequest.getAttributes(), 18, "6");

        // The quantity is the new total size; processCancelReplaceRequest subtracts what already
        // filled.
        if (!cancelReplaceRequest.hasQuantity() || Decimal64Utils.isLessOrEqual(cancelReplaceRequest.getQuantity(), Decimal64Utils.ZERO)) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 1, tempMutableString.assign("CancelReplaceRequest is missing Quantity or Quantity is negative"));
            return false;
        }

        if (!cancelReplaceRequest.hasSymbol()) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 2, tempMutableString.assign("CancelReplaceRequest is missing Symbol"));
            return false;
        }

        if (!cancelReplaceRequest.hasOriginalOrderId() || !cancelReplaceRequest.hasOrderId()) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 0, tempMutableString.assign("CancelReplaceRequest is missing OrderId or OriginalOrderId"));
            return false;
        }

        if (!cancelReplaceRequest.hasTraderId()) {
            sendCancelReplaceReject(cancelReplaceRequest, 11, 0, tempMutableString.assign("CancelReplaceRequest is missing TraderId"));
            return false;
        }

        if (!cancelReplaceRequest.hasSide()) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 7, tempMutableString.assign("CancelReplaceRequest is missing Side"));
            return false;
        }

        if (cancelReplaceRequest.getTimeInForce() != TimeInForce.DAY
            && cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL
            && cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_DATE
            && cancelReplaceRequest.getTimeInForce() != TimeInForce.IMMEDIATE_OR_CANCEL
            && cancelReplaceRequest.getTimeInForce() != TimeInForce.FILL_OR_KILL) {

            sendCancelReplaceReject(cancelReplaceRequest, 0, 4, tempMutableString.assign("QFMatchingEngine supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE and IMMEDIATE_OR_CANCEL and FILL_OR_KILL orders"));
            return false;
        }

        if (!processHistoricalOrders
            && cancelReplaceRequest.getTimeInForce() == TimeInForce.GOOD_TILL_DATE
            && cancelReplaceRequest.getExpireTime() <= cancelReplaceRequest.getTimeStampMs()) {

            sendCancelReplaceReject(cancelReplaceRequest, 0, 4, tempMutableString.assign("You try to send order with incorrect expire time (less than current time)"));
            return false;
        }

        if (isPostOnly && (cancelReplaceRequest.getTimeInForce() != TimeInForce.DAY
            && cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_CANCEL
            && cancelReplaceRequest.getTimeInForce() != TimeInForce.GOOD_TILL_DATE)) {

            sendCancelReplaceReject(cancelReplaceRequest, 2, 4, tempMutableString.assign("QFMatchingEngine supports only DAY and GOOD_TILL_CANCEL and GOOD_TILL_DATE orders with POST_ONLY option"));
            return false;
        }

        if (isPostOnly && !cancelReplaceRequest.hasLimitPrice()) {
            sendCancelReplaceReject(cancelReplaceRequest, 2, 6, tempMutableString.assign("QFMatchingEngine supports only LIMIT and STOP_LIMIT orders with POST_ONLY option"));
            return false;
        }

        if (eligibleOrderParameters != null) {
            objObjPairForValidation.setSecond(cancelReplaceRequest.getTimeInForce());

            if (cancelReplaceRequest.hasLimitPrice() && cancelReplaceRequest.hasStopPrice()) {
                objObjPairForValidation.setFirst(OrderType.STOP_LIMIT);
            } else if (cancelReplaceRequest.hasLimitPrice()) {
                objObjPairForValidation.setFirst(OrderType.LIMIT);
            } else if (cancelReplaceRequest.hasStopPrice()){
                objObjPairForValidation.setFirst(OrderType.STOP);
            } else {
                objObjPairForValidation.setFirst(OrderType.MARKET);
            }

            if (!eligibleOrderParameters.contains(objObjPairForValidation)) {
                sendCancelReplaceReject(cancelReplaceRequest, 0, 6, tempMutableString.assign("QFMatchingEngine supports only OrderType/TimeInForce parameters from eligible list"));
                return false;
            }
        }

        assert (CharSequenceUtils.equals(symbol, cancelReplaceRequest.getSymbol()));
        assert (cancelReplaceRequest.getExchangeId() == exchangeId);

        return true;
    }

    @Override
    public void sendRequest(TradeApiRequestInfo request) {
        ++timer; //to process simultaneous orders in different orders

        if (minSeverity == Severity.INFO) {
            log(Severity.INFO, null, logBuilder.clear().append("You send request to QFMatchingEngine: ").append(request.toString(stringBuilderForRequests)));
        }

        // The guard runs after the timer bump and logging; the exception goes back into the
        // calling listener, where notifyConsumers catches and logs it.
        if (isOnCallback) {
            throw new RuntimeException("You try send request from callback. We don't support this");
        }

        // Each request kind is validated, which sends its own reject on failure, then processed;
        // other kinds only reach the flush below.
        if (request instanceof OrderNewRequestInfo) {
            OrderNewRequestInfo newOrderSingleModel = (OrderNewRequestInfo)request;
            if (!isValid(newOrderSingleModel)) {
                return;
            }

            processNewOrder(newOrderSingleModel);
        }
        else if (request instanceof OrderCancelRequestInfo) {
            OrderCancelRequestInfo cancelRequest = (OrderCancelRequestInfo)request;
            if (!isValid(cancelRequest)) {
                return;
            }

            processCancelRequest(cancelRequest);
        }
        else if (request instanceof OrderReplaceRequestInfo) {
            OrderReplaceRequestInfo cancelReplaceRequest = (OrderReplaceRequestInfo)request;
            if (!isValid(cancelReplaceRequest)) {
                return;
            }

            processCancelReplaceRequest(cancelReplaceRequest);

        }

        // All book changes made during the request, including those of triggered stops and
        // released legs, go out as one incremental update.
        if (packageHeader.getEntries().size() > 0) { //if we have at least 1 trade or modify L3 update
            sendMarketDataEvent(packageHeader);
        }
    }

    private MEOrder removeOrder(BinaryAsciiString originalOrderId) {
        // A plain removal is not an execution, so a LIMIT order gets an L3 CANCEL entry.
        return removeOrder(originalOrderId, false);
    }

    private MEOrder removeOrder(BinaryAsciiString originalOrderId, boolean isExecution) {
        // Takes an order out of every structure that holds it and returns it for the caller to
        // report and pool; the id must be in orders, as the result is used without a null check.
        MEOrder order = orders.remove(originalOrderId, null);

        // A GTD order drops its breakpoint, or in replay its scheduledTimers entry; -1 means no
        // breakpoint was added.
        if (order.isGTD) {
            if (!processHistoricalOrders) {
                if (order.GTDIndexInTimeProvider != -1L) {
                    timeProvider.deleteBreakPoint(order.GTDIndexInTimeProvider);
                }
            } else { //delete from scheduled timers, when we have any order which we can accept only as cancel order
                scheduledTimers.remove(order.orderId);
            }
        }

        if(order.orderType == OrderType.LIMIT) {
            if (order.side == Side.BUY){
                totalSizeBid = Decimal64Utils.subtract(totalSizeBid, order.remainingQuantity);
                limitOrdersBid.remove(originalOrderId);
            } else {
                totalSizeAsk = Decimal64Utils.subtract(totalSizeAsk, order.remainingQuantity);
                limitOrdersAsk.remove(originalOrderId);
            }

            // A filled order is removed with isExecution true because its trade entry already
            // tells market data it is gone; its remaining, now zero, leaves the total unchanged.
            if (!isExecution) {
                PackageHeaderFillerUtil.addL3EntryUpdate(packageHeader, order.orderId, exchangeId, order.price, order.remainingQuantity, PackageHeaderFillerUtil.orderToQuoteSide(order.side), QuoteUpdateAction.CANCEL);
            }
        } else if (order.orderType == OrderType.STOP || order.orderType == OrderType.STOP_LIMIT) {
            if (order.side == Side.BUY) {
                stopOrdersBid.remove(originalOrderId);
            } else {
                stopOrdersAsk.remove(originalOrderId);
            }

        }

        return order;
    }

    private void returnOrderToPool(MEOrder order) {
        // Frees the order's attribute copies and then the order; the MEOrder must not be used
        // afterwards, since the pool can hand it out on the next getNew.
        for (int i = 0; i < order.attributes.size(); ++i) {
            attributesMemoryManager.delete((CustomAttribute) order.attributes.get(i));
        }
        order.attributes.clear();
        ordersMemoryManager.delete(order);
    }

    /*After called this method, attributes fields will be cleared, but it's IS NOT guarantee,
    that the eventInFo's array list will be cleared too*/
    private void removeAttributes(OrderEventInfo eventInfo) {
        ObjectArrayList<CustomAttributeInfo> eventAttributes = (ObjectArrayList<CustomAttributeInfo>) eventInfo.getAttributes();
        // No list means nothing was attached; otherwise the objects go back to the pool before the
        // list is trimmed.
        if (eventAttributes == null) {
            return;
        }

        //trade report events keep their first attribute
        int startWith = eventInfo instanceof OrderTradeReportEvent ? 1 : 0;
        for (int i = startWith; i < eventAttributes.size(); ++i) {
            attributesMemoryManager.delete((CustomAttribute) eventAttributes.get(i));
        }

        if (eventInfo instanceof OrderTradeReportEvent) {
            eventAttributes.removeRange(1, eventAttributes.size());
        } else {
            eventAttributes.clear();
        }
    }


    private void processCancelRequest(OrderCancelRequestInfo cancelRequestInfo) {
        processCancelRequest(cancelRequestInfo, CancelType.GENERAL);
    }

    private void processCancelRequest(OrderCancelRequestInfo cancelRequest, CancelType cancelType) {
        // Parked contingent orders are only in waitingOrders, not orders, so a cancel for one is
        // answered as an unknown id.
        BinaryArrayUtils.assign(originalOrderId, cancelRequest.getOrderId());
        originalOrderId.append(uniqueUUID);
        originalOrderId.appendFastHex(cancelRequest.getSourceId());
        if (!orders.containsKey(originalOrderId)) {
            sendCancelReject(cancelRequest, 1, 0, tempMutableString.assign("Unknown order Id: ").append((CharSequence) cancelRequest.getOrderId()));
            return;
        }

        // removeOrder adds the L3 CANCEL for a limit order; the cancel event then reports the
        // order's fill state at removal.
        MEOrder removedOrder = removeOrder(originalOrderId);

        CharSequence reason = cancelRequest.hasReason() ? cancelRequest.getReason() : "Cancelled by request.";
        eventsEmitter.fillOrderCancelEvent(removedOrder.clientOrderId, cancelType, removedOrder.remainingQuantity, removedOrder.cumulativeQuantity,
                removedOrder.averagePrice, cancelRequest.getSourceId(), cancelRequest.getRequestId(), removedOrder.traderId, removedOrder.accountId, reason);
        sendOrderEvent(removedOrder.attributes, eventsEmitter.orderCancelledEvent);

        // Linked orders are handled before pooling because processCancelLinkedOrderEvent reads
        // this order's link fields.
        processCancelLinkedOrderEvent(removedOrder);
        returnOrderToPool(removedOrder);
        // Removing a best order moves the opposite reference price, which can trigger stops: with
        // a buy stop at 105 and asks at 104 and 106, cancelling the 104 ask makes the best ask
        // 106, which is at least 105, so the stop fires.
        execStopOrders();
        execWaitingOrders();
    }

    private void processCancelReplaceRequest(OrderReplaceRequestInfo cancelReplaceRequest) {
        // Both keys are built first: the new id must be unused, and the original must be live and
        // carry no link.
        BinaryArrayUtils.assign(orderId, cancelReplaceRequest.getOrderId());
        orderId.append(uniqueUUID);
        orderId.appendFastHex(cancelReplaceRequest.getSourceId());

        BinaryArrayUtils.assign(originalOrderId, cancelReplaceRequest.getOriginalOrderId());
        originalOrderId.append(uniqueUUID);
        originalOrderId.appendFastHex(cancelReplaceRequest.getSourceId());
        if (orders.containsKey(orderId)) {
            sendCancelReplaceReject(cancelReplaceRequest, 6, 10, tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence) cancelReplaceRequest.getOrderId()));
            return;
        }

        MEOrder originalOrder = orders.get(originalOrderId, null);
        if (originalOrder == null) {
            sendCancelReplaceReject(cancelReplaceRequest, 1, 0, tempMutableString.assign("Unknown order Id: ").append((CharSequence) cancelReplaceRequest.getOriginalOrderId()));
            return;
        }

        //linked orders can't be replaced
        if (originalOrder.linkedOrderId.length() > 0) {
            sendCancelReplaceReject(cancelReplaceRequest, 99, 0, tempMutableString.assign("Attempt to cancel and replace linked order with Id: ").append((CharSequence) cancelReplaceRequest.getOriginalOrderId()));
            return;
        }

        MEOrder removedOrder = removeOrder(originalOrderId);

        // Remaining is new size minus what already filled: 10 with 4 filled, replaced to 6, leaves
        // 2; replaced to 3 it leaves -1, so the order is reported completely filled and not
        // re-entered.
        @Decimal long remainingQuantity = Decimal64Utils.subtract(cancelReplaceRequest.getQuantity(), removedOrder.cumulativeQuantity);

        if (Decimal64Utils.isLessOrEqual(remainingQuantity, Decimal64Utils.ZERO)) {
            eventsEmitter.fillOrderReplaceEvent(Decimal64Utils.ZERO, removedOrder.cumulativeQuantity, removedOrder.averagePrice, OrderStatus.COMPLETELY_FILLED,
                                                 cancelReplaceRequest.getOrderId(), cancelReplaceRequest.getOriginalOrderId(), cancelReplaceRequest.getSourceId(), cancelReplaceRequest.getTraderId(), cancelReplaceRequest.getAccount(),
                                                 cancelReplaceRequest.getOrderType());
            sendOrderEvent(cancelReplaceRequest.getAttributes(), eventsEmitter.orderReplacedEvent);
            returnOrderToPool(removedOrder);
            return;
        } else {
            eventsEmitter.fillOrderReplaceEvent(remainingQuantity, removedOrder.cumulativeQuantity, removedOrder.averagePrice, OrderStatus.REPLACED,
                                                 cancelReplaceRequest.getOrderId(), cancelReplaceRequest.getOriginalOrderId(), cancelReplaceRequest.getSourceId(), cancelReplaceRequest.getTraderId(), cancelReplaceRequest.getAccount(),
                                                  cancelReplaceRequest.getOrderType());
            sendOrderEvent(cancelReplaceRequest.getAttributes(), eventsEmitter.orderReplacedEvent);
        }

        // The replacement re-enters under the new id with the carried fill state, routed by its
        // prices like a new request, so it can match at once, and it takes the current timer
        // value.
        if (cancelReplaceRequest.hasStopPrice()) {
            processStopOrder(cancelReplaceRequest, orderId, remainingQuantity, removedOrder.cumulativeQuantity, removedOrder.averagePrice);
        } else if (cancelReplaceRequest.hasLimitPrice()) {
            processLimitOrder(cancelReplaceRequest, orderId, remainingQuantity, removedOrder.cumulativeQuantity, removedOrder.averagePrice);
        } else {
            processMarketOrder(cancelReplaceRequest, orderId, remainingQuantity, removedOrder.cumulativeQuantity, removedOrder.averagePrice);
        }

        // The original is pooled only after its fill state has been passed on.
        returnOrderToPool(removedOrder);
    }



    private void addTrade(@Decimal long price, @Decimal long size,  Side aggressorSide, BinaryAsciiString aggressorId, BinaryAsciiString passiveId) {
        // Maps aggressor and passive onto buyer and seller: a SELL aggressor is the seller and the
        // passive order the buyer.
        BinaryAsciiString buyerOrderId, sellerOrderId;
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

        PackageHeaderFillerUtil.addTradeEntry(packageHeader, price, size, exchangeId, sellerOrderId, buyerOrderId, side);
    }
    
    /**
     * Passes a fill on to the order's partner. OUO: the partner gets the same remaining and
     * cumulative quantity, so filling one leg shrinks the other by the same amount. OSO: a
     * completely filled primary releases its child to waitingOrdersList. OSO_AND_OUO: a filled
     * first leg releases the other two legs as an OUO pair.
     */
    private void changeLinkedOrder(MEOrder order) {
        if (order.linkedOrderId.length() > 0) {
            if (order.linkageType == LinkageType.OUO_LINKAGE) {
                MEOrder linkedOrder = orders.get(order.linkedOrderId, null);

                boolean isFromWaitingList = false;
                // A partner still in waitingOrdersList is updated in place without events;
                // execWaitingOrders reports it when it is processed.
                if (linkedOrder == null) {//can be this OUO order in waiting list
                    for(int currentKey = waitingOrdersList.getFirstKey(); currentKey != -1; currentKey = waitingOrdersList.next(currentKey)) {
                        MEOrder currentWaitingOrder = (MEOrder) waitingOrdersList.getElementByKey(currentKey);
                        if (CharSequenceUtils.equals(currentWaitingOrder.getExternalOrderId(),order.linkedOrderId)) {
                            isFromWaitingList = true;
                            linkedOrder = currentWaitingOrder;
                            break;
                        }
                    }

                    if (!isFromWaitingList) {
                        log(Severity.ERROR, null, "Can't find linked order for order with id: " + order.getOrderId());
                        return;
                    }
                }

                // Example: both legs 10 and this one fills 4: the partner goes to remaining 6 and
                // cumulative 4, delta is 4, and a resting limit partner's side total drops by 4.
                @Decimal long delta = Decimal64Utils.subtract(linkedOrder.remainingQuantity, order.remainingQuantity);

                linkedOrder.remainingQuantity = order.remainingQuantity;
                linkedOrder.cumulativeQuantity = order.cumulativeQuantity;

                if (!isFromWaitingList) {
                    if (linkedOrder.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
                        //We must cancel the linked order because we didn't know it's status in OMS
                        eventsEmitter.fillOrderCancelEvent(linkedOrder.getOrderId(), CancelType.GENERAL,
                                                            linkedOrder.remainingQuantity, linkedOrder.cumulativeQuantity,
                                                            linkedOrder.averagePrice, linkedOrder.getSourceId(), null,
                                                            linkedOrder.traderId, linkedOrder.accountId, "Linked OUO order was completely filled");
                        sendOrderEvent(linkedOrder.attributes, eventsEmitter.orderCancelledEvent);
                    } else {
                        //We must restate linked order because we didn't know it's status in OMS
                        eventsEmitter.fillOrderRestateEvent(linkedOrder.getOrderId(), linkedOrder.remainingQuantity,
                                                            linkedOrder.cumulativeQuantity, linkedOrder.averagePrice,
                                                            linkedOrder.getSourceId(), linkedOrder.traderId, linkedOrder.accountId,
                                                            linkedOrder.getOrderType());
                        sendOrderEvent(linkedOrder.attributes, eventsEmitter.orderRestatedEvent);
                    }

                    // Only LIMIT partners sit in a limit heap and the totals, so only they get an
                    // L3 MODIFY and a total change.
                    if (linkedOrder.getOrderType() == OrderType.LIMIT) {
                        PackageHeaderFillerUtil.addL3EntryUpdate(packageHeader,
                                                                linkedOrder.orderId, exchangeId, linkedOrder.price,
                                                                linkedOrder.remainingQuantity, PackageHeaderFillerUtil.orderToQuoteSide(linkedOrder.getSide()),
                                                                QuoteUpdateAction.MODIFY);

                        if (linkedOrder.getSide() == Side.BUY) {
                            totalSizeBid = Decimal64Utils.subtract(totalSizeBid, delta);
                        } else {
                            totalSizeAsk = Decimal64Utils.subtract(totalSizeAsk, delta);
                        }
                    }

                    // A partner with nothing left is removed and pooled; isExecution false adds an
                    // L3 CANCEL after the MODIFY for a limit partner.
                    if (linkedOrder.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
                        removeOrder(linkedOrder.orderId, false);
                        returnOrderToPool(linkedOrder);
                    }
                }
            } else if (order.linkageType == LinkageType.OSO_LINKAGE &&
                       order.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {

                    //we get linked order reference (which is inside waiting orders list)
                    MEOrder linkedOrder = waitingOrders.get(order.linkedOrderId, null);
                    // The released child loses its link and is processed as a plain order.
                    waitingOrders.remove(linkedOrder.getExternalOrderId());
                    linkedOrder.linkedOrderId.clear();
                    linkedOrder.linkageType = LinkageType.NO_LINKAGE; //we don't need linkageType in waiting orders list after real linking
                    waitingOrdersList.addLast(linkedOrder);
                    //we will process this order from waitingOrdersList only in execWaitingOrders, after we process aggressor
            } else if (order.linkageType == LinkageType.OSO_AND_OUO_LINKAGE &&
                       order.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
                // First leg filled: both remaining legs become OUO-linked and eligible.
                MEOrder secondLegOrder = waitingOrders.get(order.linkedOrderId, null);
                // The second leg's linkedOrderId names the third leg, set by tryLinking when the
                // third leg arrived.
                MEOrder thirdLegOrder = waitingOrders.get(secondLegOrder.linkedOrderId, null);

                waitingOrders.remove(secondLegOrder.getExternalOrderId());
                waitingOrders.remove(thirdLegOrder.getExternalOrderId());

                secondLegOrder.linkageType = LinkageType.OUO_LINKAGE;
                thirdLegOrder.linkageType = LinkageType.OUO_LINKAGE;

                waitingOrdersList.addLast(secondLegOrder);
                waitingOrdersList.addLast(thirdLegOrder);
            }
        }
    }


    private boolean matchOrders(MEOrder aggressor, MEOrder passive) {
        // One fill between the aggressor and a resting order at the resting price for the smaller
        // remaining size; false with nothing changed when the reserved balance cannot cover it,
        // where a buy costs size times price and a sell costs size.
        @Decimal long execSize = Decimal64Utils.min(aggressor.remainingQuantity, passive.remainingQuantity);
        @Decimal long execPrice = passive.price;

        @Decimal long totalCost;
        if (aggressor.getSide() == Side.BUY) {
            totalCost = Decimal64Utils.multiply(execSize, execPrice);
        } else {
            totalCost = execSize;
        }

        if (Decimal64Utils.isLess(aggressor.reservedBalance, totalCost)) {
            return false;
        }

        // Infinite balance means no limit was given (see getReservedBalance) and is left as is.
        if (!Decimal64Utils.isInfinity(aggressor.reservedBalance)) {
            aggressor.reservedBalance = Decimal64Utils.subtract(aggressor.reservedBalance, totalCost);
        }

        // A new order's average is NaN; it is zeroed first so the weighted average below starts
        // from zero.
        if (Decimal64Utils.isNaN(aggressor.averagePrice)) {
            aggressor.averagePrice = Decimal64Utils.ZERO;
        }

        // Weighted average over all fills: cumulative 5 at 100 plus 5 at 102 gives (500 + 510) /
        // 10 = 101.
        aggressor.averagePrice = Decimal64Utils.divide(Decimal64Utils.add(Decimal64Utils.multiply(aggressor.cumulativeQuantity, aggressor.averagePrice),
                                     Decimal64Utils.multiply(execPrice, execSize)), Decimal64Utils.add(execSize, aggressor.cumulativeQuantity));

        aggressor.remainingQuantity = Decimal64Utils.subtract(aggressor.remainingQuantity, execSize);
        aggressor.cumulativeQuantity = Decimal64Utils.add(aggressor.cumulativeQuantity, execSize);

        if (Decimal64Utils.isNaN(passive.averagePrice)) {
            passive.averagePrice = Decimal64Utils.ZERO;
        }

        passive.averagePrice =  Decimal64Utils.divide(Decimal64Utils.add(Decimal64Utils.multiply(passive.cumulativeQuantity, passive.averagePrice),
                Decimal64Utils.multiply(execPrice, execSize)), Decimal64Utils.add(execSize, passive.cumulativeQuantity));

        passive.remainingQuantity = Decimal64Utils.subtract(passive.remainingQuantity, execSize);
        passive.cumulativeQuantity = Decimal64Utils.add(passive.cumulativeQuantity, execSize);


        // The aggressor's report goes out before the passive's, each with the counterparty's
        // client id and source.
        eventsEmitter.fillOrderTradeReportEvent(execPrice, execSize, aggressor.averagePrice, aggressor.cumulativeQuantity, aggressor.clientOrderId, aggressor.getOrderStatus(),
                aggressor.remainingQuantity, aggressor.side, AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR, aggressor.sourceId, aggressor.traderId, aggressor.accountId, passive.clientOrderId, passive.sourceId);
        sendOrderEvent(aggressor.attributes, eventsEmitter.execution);

        eventsEmitter.fillOrderTradeReportEvent(execPrice, execSize, passive.averagePrice, passive.cumulativeQuantity, passive.clientOrderId, passive.getOrderStatus(),
                passive.remainingQuantity, passive.side, AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE, passive.sourceId, passive.traderId, passive.accountId, aggressor.clientOrderId, aggressor.sourceId);

        sendOrderEvent(passive.attributes, eventsEmitter.execution);

        // Partners are synced after both reports, so their restates or cancels follow the
        // executions.
        changeLinkedOrder(aggressor);
        changeLinkedOrder(passive);

        // A filled passive leaves the book; its OUO id is remembered first if no partner has
        // linked yet.
        if (passive.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
            addExecutedOrderId(passive);
            removeOrder(passive.orderId, true);
            returnOrderToPool(passive);
        }

        // A filled aggressor is not in a heap at this point; its caller decides whether to pool
        // it.
        if (aggressor.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
            addExecutedOrderId(aggressor);
        }

        addTrade(execPrice, execSize, aggressor.side, aggressor.orderId, passive.orderId);

        // Only the passive side total drops, by the executed size; the aggressor was not counted
        // in any total.
        if (passive.side == Side.BUY) {
            totalSizeBid = Decimal64Utils.subtract(totalSizeBid, execSize);
        } else {
            totalSizeAsk = Decimal64Utils.subtract(totalSizeAsk, execSize);
        }

        return true;
    }

    public @Decimal long getTotalSizeAsk() {
        return totalSizeAsk;
    }

    public @Decimal long getTotalSizeBid() {
        return totalSizeBid;
    }

    //matches the aggressor against the opposite side of the book and reports how matching stopped
    private AggressorMatchStatus execNewOrder(MEOrder order) {
        // Repeatedly takes the best opposite order while the aggressor's price reaches it; market
        // and triggered stop orders carry an infinite price, so every level qualifies. MATCHED
        // also covers prices no longer crossing and an emptied side; SELF_TRADING and
        // NOT_ENOUGH_BALANCE stop at the blocking resting order and leave it untouched.
        HeapWithDictionary<MEOrderInfo, BinaryAsciiString> oppositeSide = limitOrdersBid;
        if (order.side == Side.BUY) {
            oppositeSide = limitOrdersAsk;
        }

        while (oppositeSide.getCount() > 0) {
            MEOrder oppositeOrder = (MEOrder) oppositeSide.peekValue();

            if (order.side == Side.BUY
                    ? Decimal64Utils.isLess(order.price, oppositeOrder.price)
                    : Decimal64Utils.isGreater(order.price, oppositeOrder.price)) {
                break;
            }

            // Traders in selfTradingUsersMode get the opposite of the engine-wide mode.
            SelfTradingMode selfTradingModeForUser = selfTradingMode;
            if (selfTradingUsersMode.containsCharSequence(order.traderId)) {
                if (selfTradingModeForUser == SelfTradingMode.PREVENT_SELF_TRADING) {
                    selfTradingModeForUser = SelfTradingMode.NO_PREVENT_SELF_TRADING;
                } else {
                    selfTradingModeForUser = SelfTradingMode.PREVENT_SELF_TRADING;
                }
            }

            // Under prevention the aggressor stops at the first resting order of its own trader,
            // even when other traders' orders lie behind it.
            if (selfTradingModeForUser == SelfTradingMode.PREVENT_SELF_TRADING
                    && order.traderId.equals(oppositeOrder.traderId)) {
                return AggressorMatchStatus.SELF_TRADING;
            }

            boolean isEnoughBalance = matchOrders(order, oppositeOrder);

            if (!isEnoughBalance) {
                return AggressorMatchStatus.NOT_ENOUGH_BALANCE;
            }

            if (order.getOrderStatus() == OrderStatus.COMPLETELY_FILLED) {
                break;
            }
        }

        return AggressorMatchStatus.MATCHED;
    }

    //method must be called in current impl ONLY after complete match aggressor and add passive, or after Cancel/Rep request
    private void checkOUOState(MEOrder order) {
        // Gives a newly linked OUO leg its partner's quantities and restates it when they differ,
        // so a leg arriving after its partner partly filled starts with the shared fill state;
        // nothing happens without an OUO link or with the partner gone.
        if (order.linkageType != LinkageType.OUO_LINKAGE) {
            return;
        }

        MEOrder linkedOrder = orders.get(order.linkedOrderId, null);
        if (linkedOrder == null) {
            return;
        }

        if (!Decimal64Utils.isEqual(linkedOrder.remainingQuantity, order.remainingQuantity)
            || !Decimal64Utils.isEqual(linkedOrder.cumulativeQuantity, order.cumulativeQuantity)) {

            order.remainingQuantity = linkedOrder.remainingQuantity;
            order.cumulativeQuantity = linkedOrder.cumulativeQuantity;

            eventsEmitter.fillOrderRestateEvent(order.getOrderId(), order.remainingQuantity, order.cumulativeQuantity, order.averagePrice,
                                                        order.getSourceId(), order.traderId, order.accountId, order.getOrderType());
            sendOrderEvent(order.attributes, eventsEmitter.orderRestatedEvent);
        }
    }

    private void execWaitingOrders() {
        // Released legs are processed in FIFO order, each first announced with a New event since
        // they were only PendingNew; processOrder can release more legs, which join the same loop.
        while (waitingOrdersList.getCount() > 0) {
            MEOrder lastOrder = (MEOrder) waitingOrdersList.getFirst();
            waitingOrdersList.removeFirst();

            eventsEmitter.fillOrderNewEvent(lastOrder.getOrderId(), lastOrder.remainingQuantity, lastOrder.getSourceId(), lastOrder.traderId, lastOrder.accountId)
                         .setAveragePrice(Decimal64Utils.NaN);
            sendOrderEvent(lastOrder.attributes, eventsEmitter.orderNewEvent);

            // An OUO leg that took fills from its partner while waiting is cancelled when nothing
            // is left, otherwise restated with the shared quantities and then traded.
            if (lastOrder.linkageType == LinkageType.OUO_LINKAGE){
                if (Decimal64Utils.isZero(lastOrder.getCumulativeQuantity())) {
                    processOrder(lastOrder);
                } else {
                    if (Decimal64Utils.isZero(lastOrder.getRemainingQuantity())) {
                        eventsEmitter.fillOrderCancelEvent(lastOrder.getOrderId(), CancelType.GENERAL,
                                lastOrder.remainingQuantity, lastOrder.cumulativeQuantity,
                                lastOrder.averagePrice, lastOrder.getSourceId(), null,
                                lastOrder.traderId, lastOrder.accountId, "Linked OUO order was completely filled");
                        sendOrderEvent(lastOrder.attributes, eventsEmitter.orderCancelledEvent);
                    } else {
                        eventsEmitter.fillOrderRestateEvent(lastOrder.getOrderId(), lastOrder.remainingQuantity, lastOrder.cumulativeQuantity,
                                lastOrder.averagePrice, lastOrder.getSourceId(),lastOrder.traderId, lastOrder.accountId, lastOrder.getOrderType());
                        sendOrderEvent(lastOrder.attributes, eventsEmitter.orderRestatedEvent);
                        processOrder(lastOrder);
                    }
                }
            } else {
                processOrder(lastOrder);
            }
        }
    }

    private void cancelLinkedOSOOrder(MEOrder order) {
        // Cancels and pools a leg that never left waitingOrders; callers must not read it
        // afterwards.
        eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.GENERAL, order.remainingQuantity,
                order.cumulativeQuantity, order.averagePrice, order.getSourceId(), null, order.traderId,
                order.accountId, "Cancel related order.");
        sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);

        waitingOrders.remove(order.getExternalOrderId());
        returnOrderToPool(order);
    }

    private void processCancelLinkedOrderEvent(MEOrder order) {
        // Called when an order ends without filling: waiting OSO children and OSO_AND_OUO second
        // and third legs are cancelled, while an OUO partner in the book stays and only loses the
        // link.
        if (order.linkedOrderId.length() > 0) {
            if (order.linkageType == LinkageType.OSO_AND_OUO_LINKAGE) {
                // Cancel the other orders.
                MEOrder secondLegOrder = waitingOrders.get(order.linkedOrderId, null);
                if (secondLegOrder == null) {
                    return;
                }
                cancelLinkedOSOOrder(secondLegOrder);
                MEOrder thirdLegOrder = waitingOrders.get(secondLegOrder.linkedOrderId, null);
                if (thirdLegOrder != null) {
                    cancelLinkedOSOOrder(thirdLegOrder);
                }
            } else if (order.linkageType == LinkageType.OSO_LINKAGE) {
                //cancel OSO linked order
                MEOrder linkedOrder = waitingOrders.get(order.linkedOrderId, null);
                if (linkedOrder == null) {
                    return;
                }

                cancelLinkedOSOOrder(linkedOrder);
            } else if (order.linkageType == LinkageType.OUO_LINKAGE){ //if cancel linking request order or we can't fill to end OUO linking
                MEOrder linkedOrder = orders.get(order.linkedOrderId, null);
                if (linkedOrder == null) {
                    return;
                }

                linkedOrder.linkedOrderId.clear();
                linkedOrder.linkageType = LinkageType.NO_LINKAGE;
            }
        }
    }

    private void processLimitOrder(MEOrder order) {
        // Runs a built LIMIT order through the book: FOK and post-only checks cancel it before
        // matching; after matching, an IOC or self-trade-stopped remainder is cancelled, otherwise
        // the remainder rests. Every path that ends the order pools it.
        if (order.timeInForce == TimeInForce.FILL_OR_KILL
            && !canFillOrKill(order.price, order.getRemainingQuantity(), order.getSide())) {
            eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.getRemainingQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN,
                                                order.getSourceId(), null, order.traderId, order.accountId, "FOK order cannot be completely filled.");
            sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
            processCancelLinkedOrderEvent(order);

            returnOrderToPool(order);
            return;
        }

        // Post-only: a buy at or above the best ask would trade at once, so it is cancelled
        // instead.
        if (order.isPostOnly && isAggressive(order.getPrice(), order.getSide()) ) {
            eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.GENERAL, order.getRemainingQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN,
                                                order.getSourceId(), null, order.traderId, order.accountId, "Post Only order cannot be put in if it can be immediate executed");
            sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
            processCancelLinkedOrderEvent(order);

            returnOrderToPool(order);
            return;
        }

        AggressorMatchStatus status = execNewOrder(order);

        if (order.timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL && order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
            eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                    order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Cancellation of IOC leftover.");
            sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
            processCancelLinkedOrderEvent(order);
            returnOrderToPool(order);

            execStopOrders();
            execWaitingOrders();
            return;
        }

        if (status == AggressorMatchStatus.SELF_TRADING) {
            processCancelLinkedOrderEvent(order);
            eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                    order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Self trading prevention.");
            sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
            processCancelLinkedOrderEvent(order);
            returnOrderToPool(order);

            execStopOrders();
            execWaitingOrders();
            return;
        }

        // Example: buy 10 at 100 fills 4 against an ask at 99 and rests 6; totalSizeBid rises by 6
        // and the L3 NEW entry shows 6.
        if (Decimal64Utils.isGreater(order.remainingQuantity, Decimal64Utils.ZERO)) {
            if (order.getSide() == Side.BUY) {
                limitOrdersBid.add(order, order.orderId);
                totalSizeBid = Decimal64Utils.add(totalSizeBid, order.remainingQuantity);
            } else {
                limitOrdersAsk.add(order, order.orderId);
                totalSizeAsk = Decimal64Utils.add(totalSizeAsk, order.remainingQuantity);

            }

            if (order.timeInForce == TimeInForce.GOOD_TILL_DATE || order.timeInForce == TimeInForce.DAY) {
                order.isGTD = true;

                long expireTime = order.expireTime;//if we have LIMIT type order with TiF == GOOD_TILL_DATE and order still not expired, we will not change it's expire time
                //so, add break point
                if (order.timeInForce == TimeInForce.DAY) {//DAY orders expire at the start of the next day
                    // Example: current time 90,000,000 ms gives (90,000,000 + 86,400,000) /
                    // 86,400,000 = 2, times 86,400,000 = 172,800,000, the next multiple; a time
                    // exactly on a multiple gets a full day.
                    expireTime = (timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) / MILLISECOND_IN_DAY * MILLISECOND_IN_DAY;
                }

                order.expireTime = expireTime;

                if (!processHistoricalOrders) {
                    order.GTDIndexInTimeProvider = timeProvider.addBreakPoint(expireTime, order, GTDConsumer, 0);
                } else {
                    scheduledTimers.set(order.orderId, order); //rewrite order's GTD time if it's already in map
                }
            }

            // The order is registered only once it rests, so cancel and replace find only orders
            // in the book.
            orders.put(order.orderId, order);
            PackageHeaderFillerUtil.addL3EntryNew(packageHeader, order.price, exchangeId, order.orderId, PackageHeaderFillerUtil.orderToQuoteSide(order.side), order.remainingQuantity, 1, InsertType.ADD_BACK);

        } else {
            returnOrderToPool(order);
        }

        // Trades can move the opposite top, so stops and released legs are handled after every
        // limit order.
        execStopOrders();
        execWaitingOrders();
    }

    private void processLimitOrder(OrderEntryRequestInfo newRequestInfo, BinaryAsciiString orderId, @Decimal long remainingQuantity, @Decimal long cumulativeQuantity, @Decimal long averagePrice) {
        // OSO and OSO_AND_OUO orders are only built and linked: tryToCreateLink parks them in
        // waitingOrders and they trade when released or when a child links to them.
        if (newRequestInfo.hasAttributes() && (checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_ORDER_VALUE)
                                                || checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_AND_OUO_ORDER_VALUE))) {
            MEOrder order = ordersMemoryManager.getNew();
            order.initOrder(newRequestInfo.getLimitPrice(), remainingQuantity, newRequestInfo.getSide(), newRequestInfo.getOrderId(), orderId,
                    newRequestInfo.getTraderId(), newRequestInfo.getAccount(), newRequestInfo.getSourceId(), OrderType.LIMIT, timer, newRequestInfo.getExpireTime());
            setCopiedAttributes(newRequestInfo.getAttributes(), order);
            order.timeInForce = newRequestInfo.getTimeInForce();
            order.cumulativeQuantity = cumulativeQuantity;
            order.averagePrice = averagePrice;

            order.isPostOnly = newRequestInfo.hasAttributes() && checkAttributeValue(newRequestInfo.getAttributes(), 18, "6");

            tryToCreateLink(order, newRequestInfo);
            tryLinking(order, newRequestInfo);
        } else {
            // Post-only and FOK are checked on the request before an order is taken from the pool;
            // these cancels report the request quantity with nothing filled.
            final boolean isPostOnly = newRequestInfo.hasAttributes() && checkAttributeValue(newRequestInfo.getAttributes(), 18, "6");
            if (isPostOnly && isAggressive(newRequestInfo.getLimitPrice(), newRequestInfo.getSide())) {
                eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(), CancelType.GENERAL, newRequestInfo.getQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN,
                        newRequestInfo.getSourceId(), null, newRequestInfo.getTraderId(), newRequestInfo.getAccount(), "Post Only order cannot be put in if it can be immediate executed");
                sendOrderEvent(newRequestInfo.getAttributes(), eventsEmitter.orderCancelledEvent);
                return;
            }

            if (newRequestInfo.getTimeInForce() == TimeInForce.FILL_OR_KILL &&
                    !canFillOrKill(newRequestInfo.getLimitPrice(), newRequestInfo.getQuantity(), newRequestInfo.getSide())) {
                eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(), CancelType.EXPIRED, newRequestInfo.getQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN,
                        newRequestInfo.getSourceId(), null, newRequestInfo.getTraderId(), newRequestInfo.getAccount(), "FOK order cannot be completely filled.");
                sendOrderEvent(newRequestInfo.getAttributes(), eventsEmitter.orderCancelledEvent);
                return;
            }

            MEOrder order = ordersMemoryManager.getNew();
            order.initOrder(newRequestInfo.getLimitPrice(), remainingQuantity, newRequestInfo.getSide(), newRequestInfo.getOrderId(), orderId,
                    newRequestInfo.getTraderId(), newRequestInfo.getAccount(), newRequestInfo.getSourceId(), OrderType.LIMIT, timer, newRequestInfo.getExpireTime());
            setCopiedAttributes(newRequestInfo.getAttributes(), order);
            order.timeInForce = newRequestInfo.getTimeInForce();
            order.cumulativeQuantity = cumulativeQuantity;
            order.averagePrice = averagePrice;

            tryToCreateLink(order, newRequestInfo);
            boolean isSecondLeg = tryLinking(order, newRequestInfo);
            // A second OUO leg adopts its partner's fill state before it trades.
            if (isSecondLeg) {
                checkOUOState(order);
            }

            processLimitOrder(order);
        }
    }

    /**
     * Decides on arrival whether the stop is already triggered. A triggered STOP_LIMIT becomes a
     * limit order, a triggered STOP trades as a market order and any rest is cancelled; an
     * untriggered FOK or IOC order is cancelled, any other rests in the stop heap.
     */
    private void processStopOrder(MEOrder order) {
        boolean wasExec = false;
        if (order.getOrderType() == OrderType.STOP_LIMIT) {
            // stopLimitOrder is filled here, before it is used for the triggered path or for
            // secondaryPrice below.
            initStopLimit(order);
        }

        AggressorMatchStatus status = null;
        if (order.side == Side.BUY) {
            // Buy stop triggers when the reference ask is at or above the stop price and the ask
            // heap is not empty: stop 105 with best ask 106 fires, with best ask 104 it waits.
            @Decimal long oppositePrice = Decimal64Utils.NEGATIVE_INFINITY;

            if (!useExternalFeedForStopOrders) {
                if (limitOrdersAsk.getCount() > 0) {
                    oppositePrice = limitOrdersAsk.peekValue().getPrice();
                }
            } else {
                if (!Decimal64Utils.isInfinity(lastAskPrice)) {
                    oppositePrice = lastAskPrice;
                }
            }

            if (limitOrdersAsk.getCount() > 0 &&
                Decimal64Utils.isGreaterOrEqual(oppositePrice, order.price)) {
                if (order.getOrderType() == OrderType.STOP_LIMIT) {
                    eventsEmitter.fillOrderRestateEvent(order.getOrderId(),  order.remainingQuantity, Decimal64Utils.ZERO,
                                                        order.averagePrice, order.getSourceId(), order.traderId, order.accountId, OrderType.LIMIT);
                    sendOrderEvent(order.attributes, eventsEmitter.orderRestatedEvent);
                    // The limit order takes over with the same internal id and fill state; this
                    // stop object is then pooled.
                    processLimitOrder(stopLimitOrder, order.orderId, order.remainingQuantity, order.cumulativeQuantity, order.averagePrice);
                    returnOrderToPool(order);
                    return;
                }

                // As a market order it gets an infinite price so every ask passes execNewOrder's
                // price check.
                order.price = Decimal64Utils.POSITIVE_INFINITY;

                // The FOK gate uses the side total since any price is acceptable: a 10 lot against
                // 8 on the asks skips matching, status stays null, and the order is cancelled
                // below for insufficient volume.
                if (order.timeInForce != TimeInForce.FILL_OR_KILL ||
                    (order.side == Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeAsk, order.remainingQuantity))
                        || (order.side != Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeBid, order.remainingQuantity))) {

                    status = execNewOrder(order);
                }

                wasExec = true;

            }
        } else {
            // Sell stop triggers when the reference bid is at or below the stop price and the bid
            // heap is not empty.
            @Decimal long oppositePrice = Decimal64Utils.POSITIVE_INFINITY;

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

                if (order.getOrderType() == OrderType.STOP_LIMIT) {
                    eventsEmitter.fillOrderRestateEvent(order.getOrderId(),  order.remainingQuantity, Decimal64Utils.ZERO,
                                                        order.averagePrice, order.getSourceId(), order.traderId, order.accountId, OrderType.LIMIT);
                    sendOrderEvent(order.attributes, eventsEmitter.orderRestatedEvent);
                    processLimitOrder(stopLimitOrder, order.orderId, order.remainingQuantity, order.cumulativeQuantity, order.averagePrice);
                    returnOrderToPool(order);
                    return;
                }

                order.price = Decimal64Utils.NEGATIVE_INFINITY;

                if (order.timeInForce != TimeInForce.FILL_OR_KILL ||
                    (order.side == Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeAsk, order.remainingQuantity))
                        || (order.side != Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeBid, order.remainingQuantity))) {

                    status = execNewOrder(order);
                }

                wasExec = true;
            }
        }

        if (wasExec) {
            if (status == AggressorMatchStatus.SELF_TRADING) {
                eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                        order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Self trading prevention.");
                sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);

                processCancelLinkedOrderEvent(order);
            } else if (status == AggressorMatchStatus.NOT_ENOUGH_BALANCE){
                eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.GENERAL, order.remainingQuantity, order.cumulativeQuantity,
                                                    order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Not enough reserved balance");
                sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);

                processCancelLinkedOrderEvent(order);
            }
            else if (order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                                                    order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Insufficient volume on the opposite side of the book.");
                sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);

                processCancelLinkedOrderEvent(order);
            }

            // A triggered stop never rests, so it is pooled on every outcome.
            returnOrderToPool(order);
        } else {
            if (order.timeInForce == TimeInForce.FILL_OR_KILL) {
                eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                        order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "FOK order cannot be completely filled.");
                sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
                processCancelLinkedOrderEvent(order);
                returnOrderToPool(order);

                execStopOrders();
                execWaitingOrders();
                return;
            }

            if (order.timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL) {
                eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                        order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Cancellation of IOC leftover.");
                sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
                processCancelLinkedOrderEvent(order);
                returnOrderToPool(order);

                execStopOrders();
                execWaitingOrders();
                return;
            }

            if (order.timeInForce == TimeInForce.GOOD_TILL_DATE || order.timeInForce == TimeInForce.DAY) {
                order.isGTD = true;

                long expireTime = order.expireTime;
                if (order.timeInForce == TimeInForce.DAY) { //we may catch order with TiF == DAY in sendRequest, but with expire time from previous day
                    expireTime = (timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) / MILLISECOND_IN_DAY * MILLISECOND_IN_DAY;
                }

                order.expireTime = expireTime;

                if (!processHistoricalOrders) {
                    order.GTDIndexInTimeProvider = timeProvider.addBreakPoint(expireTime, order, GTDConsumer, 0);
                } else {
                    scheduledTimers.set(order.orderId, order); //rewrite order's GTD time if it's already in map
                }
            }

            orders.put(order.orderId, order);
            if (order.getOrderType() == OrderType.STOP_LIMIT) {
                // initStopLimit copied this order's secondaryPrice into stopLimitOrder, so this
                // writes the same value back.
                order.secondaryPrice = stopLimitOrder.getLimitPrice();
            }

            // Buy stops are later checked against asks and sell stops against bids in
            // execStopOrders.
            if (order.side == Side.BUY) {
                stopOrdersBid.add(order, order.orderId);
            } else {
                stopOrdersAsk.add(order, order.orderId);
            }
        }

        execStopOrders();
        execWaitingOrders();
    }

    @Decimal
    private long getReservedBalance(OrderEntryRequestInfo newRequestInfo) {

        // Without the reserved-balance attribute the balance is positive infinity, which covers
        // any cost and is never reduced by matchOrders.
        if (newRequestInfo.hasAttributes()) {
            CharSequence balance = getAttributeValue(newRequestInfo.getAttributes(), RESERVED_BALANCE_KEY);
            if (balance != null){
                return Decimal64Utils.parse(balance);
            }
        }

        return Decimal64Utils.POSITIVE_INFINITY;
    }

    private void processStopOrder(OrderEntryRequestInfo newRequestInfo, BinaryAsciiString orderId, @Decimal long remainingQuantity, @Decimal long cumulativeQuantity, @Decimal long averagePrice) {
        // Builds a STOP or STOP_LIMIT order with the stop price as price and the limit price in
        // secondaryPrice, then sets expiry, post-only flag and links.
        MEOrder order = ordersMemoryManager.getNew();
        order.initOrder(newRequestInfo.getStopPrice(), remainingQuantity, newRequestInfo.getSide(), newRequestInfo.getOrderId(), orderId,
                newRequestInfo.getTraderId(), newRequestInfo.getAccount(), newRequestInfo.getSourceId(), newRequestInfo.getOrderType(), timer, newRequestInfo.getExpireTime());
        order.reservedBalance = getReservedBalance(newRequestInfo);
        setCopiedAttributes(newRequestInfo.getAttributes(), order);

        order.timeInForce = newRequestInfo.getTimeInForce();
        order.cumulativeQuantity = cumulativeQuantity;
        order.isGTD = order.timeInForce == TimeInForce.GOOD_TILL_DATE || order.timeInForce == TimeInForce.DAY;

        order.averagePrice = averagePrice;

        long expireTime = newRequestInfo.getExpireTime();
        if (order.timeInForce == TimeInForce.DAY) {
            expireTime = (timeProvider.getCurrentTime() + MILLISECOND_IN_DAY) / MILLISECOND_IN_DAY * MILLISECOND_IN_DAY;
        }

        order.expireTime = expireTime;
        order.isPostOnly = newRequestInfo.hasAttributes() && checkAttributeValue(newRequestInfo.getAttributes(), 18, "6");

        if (order.getOrderType() == OrderType.STOP_LIMIT) {
            order.secondaryPrice = newRequestInfo.getLimitPrice();
        }
        tryToCreateLink(order, newRequestInfo);
        // Linkage is read before tryLinking, so whether the order waits depends on the type set
        // from the request's attribute.
        final LinkageType currentLinkage = order.linkageType;
        boolean isSecondLeg = tryLinking(order, newRequestInfo);
        if (isSecondLeg){
            checkOUOState(order);
        }

        if (currentLinkage == LinkageType.OSO_LINKAGE || currentLinkage == LinkageType.OSO_AND_OUO_LINKAGE) {
            return;
        } else {
            processStopOrder(order);
        }
    }


    private void processMarketOrder(MEOrder order) {
        // Matches as far as possible and cancels what is left; a market order never rests, so it
        // is pooled on every path.
        AggressorMatchStatus status = null;
        if (order.timeInForce != TimeInForce.FILL_OR_KILL ||
            (order.side == Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeAsk, order.remainingQuantity))
                || (order.side != Side.BUY && Decimal64Utils.isGreaterOrEqual(totalSizeBid, order.remainingQuantity))) {

            status = execNewOrder(order);
        }

        if (status == AggressorMatchStatus.SELF_TRADING) {
            eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                    order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Self trading prevention.");
            sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
            processCancelLinkedOrderEvent(order);

        } else if (status == AggressorMatchStatus.NOT_ENOUGH_BALANCE) {
            eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.GENERAL, order.remainingQuantity, order.cumulativeQuantity,
                    order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Not enough reserved balance");
            sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
            processCancelLinkedOrderEvent(order);

        } else if (order.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
            eventsEmitter.fillOrderCancelEvent(order.getOrderId(), CancelType.GENERAL, order.remainingQuantity, order.cumulativeQuantity,
                    order.averagePrice, order.getSourceId(), null, order.traderId, order.accountId, "Insufficient volume on the opposite side of the book.");
            sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);
            processCancelLinkedOrderEvent(order);
        }

        returnOrderToPool(order);
        execStopOrders();
        execWaitingOrders();
    }

    private void processMarketOrder(OrderEntryRequestInfo newRequestInfo, BinaryAsciiString orderId, @Decimal long remainingQuantity, @Decimal long cumulativeQuantity, @Decimal long averagePrice) {
        // Same build, link and process sequence as processStopOrder, with an infinite price:
        // positive for a buy, negative for a sell.
        MEOrder order = ordersMemoryManager.getNew();

        //Set aggressive price for process order;
        long price = Decimal64Utils.NEGATIVE_INFINITY;
        if (newRequestInfo.getSide() == Side.BUY) {
            price = Decimal64Utils.POSITIVE_INFINITY;
        }

        order.initOrder(price, remainingQuantity, newRequestInfo.getSide(), newRequestInfo.getOrderId(), orderId, newRequestInfo.getTraderId(),
                newRequestInfo.getAccount(), newRequestInfo.getSourceId(), OrderType.MARKET, timer, newRequestInfo.getExpireTime());
        order.cumulativeQuantity = cumulativeQuantity;
        order.averagePrice = averagePrice;
        order.reservedBalance = getReservedBalance(newRequestInfo);

        setCopiedAttributes(newRequestInfo.getAttributes(), order);
        order.timeInForce = newRequestInfo.getTimeInForce();
        tryToCreateLink(order, newRequestInfo);
        final LinkageType currentLinkage = order.linkageType;
        boolean isSecondLeg = tryLinking(order, newRequestInfo);
        if (isSecondLeg){
            checkOUOState(order);
        }

        if (currentLinkage == LinkageType.OSO_LINKAGE || currentLinkage == LinkageType.OSO_AND_OUO_LINKAGE) {
            return;
        } else {
            processMarketOrder(order);
        }

    }


    private void processNewLimitOrder(OrderNewRequestInfo newRequestInfo) {
        // The new key is checked against both live and parked orders; a duplicate gets a reject
        // and nothing else happens.
        setExternalOrderId(newRequestInfo);
        if (!orders.containsKey(orderId) && !waitingOrders.containsKey(orderId)) {
            OrderEventInfo orderEvent = eventsEmitter.orderNewEvent;
            // A leg that names a partner through key 583 gets PendingNew, any other order New; the
            // event goes out before matching, so listeners see it ahead of any trade report.
            if (newRequestInfo.hasAttributes()
                    && (checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_ORDER_VALUE)
                                    || checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_AND_OUO_ORDER_VALUE))
                    && hasAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY)) {
                eventsEmitter.fillOrderPendingNewEvent(newRequestInfo.getOrderId(), newRequestInfo.getQuantity(), newRequestInfo.getSourceId(), newRequestInfo.getTraderId(), newRequestInfo.getAccount())
                            .setAveragePrice(Decimal64Utils.NaN);
                orderEvent = eventsEmitter.orderPendingNewEvent;
            } else {
                eventsEmitter.fillOrderNewEvent(newRequestInfo.getOrderId(), newRequestInfo.getQuantity(), newRequestInfo.getSourceId(), newRequestInfo.getTraderId(), newRequestInfo.getAccount())
                             .setAveragePrice(Decimal64Utils.NaN);
            }

            sendOrderEvent(newRequestInfo.getAttributes(), orderEvent);
            processLimitOrder(newRequestInfo, orderId, newRequestInfo.getQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN);
        } else {
            rejectNewOrder(newRequestInfo, 0, 10, tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence)newRequestInfo.getOrderId()));
        }
    }

    //triggers stop orders whose stop price was reached by the opposite side
    private void execStopOrders() {

        // Buy stops fire one at a time while the top buy stop's price is at or below the reference
        // ask. Each is handled while still in the stop heap, which execNewOrder never reads, then
        // popped, unregistered and stripped of its timer.
        while (limitOrdersAsk.getCount() > 0 && stopOrdersBid.getCount() > 0) {
            @Decimal long oppositePrice = Decimal64Utils.NEGATIVE_INFINITY;

            if (!useExternalFeedForStopOrders) {
                if (limitOrdersAsk.getCount() > 0) {
                    oppositePrice = limitOrdersAsk.peekValue().getPrice();
                }
            } else {
                if (!Decimal64Utils.isInfinity(lastAskPrice)) {
                    oppositePrice = lastAskPrice;
                }
            }

            if (!Decimal64Utils.isGreaterOrEqual(oppositePrice, stopOrdersBid.peekValue().getPrice())) {
                break;
            }

            MEOrder stopOrder = (MEOrder) stopOrdersBid.peekValue();
            // A plain STOP trades as a market order and any rest is cancelled; a STOP_LIMIT skips
            // this and is restated below.
            if (stopOrder.getOrderType() != OrderType.STOP_LIMIT) {
                stopOrder.price = Decimal64Utils.POSITIVE_INFINITY;

                AggressorMatchStatus status = execNewOrder(stopOrder);

                if (status == AggressorMatchStatus.SELF_TRADING) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.getOrderId(), CancelType.EXPIRED, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity,
                            stopOrder.averagePrice, stopOrder.getSourceId(), null, stopOrder.traderId, stopOrder.accountId, "Self trading prevention.");

                    sendOrderEvent(stopOrder.attributes, eventsEmitter.orderCancelledEvent);
                    processCancelLinkedOrderEvent(stopOrder);
                } else if (status == AggressorMatchStatus.NOT_ENOUGH_BALANCE) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.getOrderId(), CancelType.GENERAL, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity,
                            stopOrder.averagePrice, stopOrder.getSourceId(), null, stopOrder.traderId, stopOrder.accountId, "Not enough reserved balance");

                    sendOrderEvent(stopOrder.attributes, eventsEmitter.orderCancelledEvent);
                    processCancelLinkedOrderEvent(stopOrder);

                } else if (stopOrder.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.clientOrderId, CancelType.GENERAL, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity,
                                                        stopOrder.averagePrice, stopOrder.sourceId, null, stopOrder.traderId, stopOrder.accountId, "Insufficient volume on the opposite side of the book.");
                    sendOrderEvent(stopOrder.attributes, eventsEmitter.orderCancelledEvent);
                    processCancelLinkedOrderEvent(stopOrder);
                }
            }

            stopOrdersBid.pop();
            orders.remove(stopOrder.orderId);

            if (stopOrder.isGTD) {
                if (!processHistoricalOrders) {
                    timeProvider.deleteBreakPoint(stopOrder.GTDIndexInTimeProvider);
                } else { //delete from scheduled timers, when we have any order which we can accept only as cancel order
                    scheduledTimers.remove(stopOrder.orderId);
                }
            }

            if (stopOrder.getOrderType() == OrderType.STOP_LIMIT) {
                eventsEmitter.fillOrderRestateEvent(stopOrder.clientOrderId, stopOrder.getRemainingQuantity(), stopOrder.getCumulativeQuantity(), stopOrder.getAveragePrice(), stopOrder.sourceId, stopOrder.traderId, stopOrder.accountId, OrderType.LIMIT);
                sendOrderEvent(stopOrder.attributes, eventsEmitter.orderRestatedEvent);

                initStopLimit(stopOrder);
                // processLimitOrder calls execStopOrders again, so triggers chain: one stop's
                // trade can set off the next.
                processLimitOrder(stopLimitOrder, stopOrder.orderId, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity, stopOrder.averagePrice);
            }

            returnOrderToPool(stopOrder);
        }

        // Mirror for sell stops, fired while the top sell stop's price is at or above the
        // reference bid.
        while (limitOrdersBid.getCount() > 0 && stopOrdersAsk.getCount() > 0) {
            @Decimal long oppositePrice = Decimal64Utils.POSITIVE_INFINITY;

            if (!useExternalFeedForStopOrders) {
                if (limitOrdersBid.getCount() > 0) {
                    oppositePrice = limitOrdersBid.peekValue().getPrice();
                }
            } else {
                if (!Decimal64Utils.isInfinity(lastBidPrice)) {
                    oppositePrice = lastBidPrice;
                }
            }

            if (!Decimal64Utils.isLessOrEqual(oppositePrice, stopOrdersAsk.peekValue().getPrice())) {
                break;
             }

            MEOrder stopOrder = (MEOrder) stopOrdersAsk.peekValue();
            if (stopOrder.getOrderType() != OrderType.STOP_LIMIT) {
                stopOrder.price = Decimal64Utils.NEGATIVE_INFINITY;
                AggressorMatchStatus status = execNewOrder(stopOrder);

                if (status == AggressorMatchStatus.SELF_TRADING) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.getOrderId(), CancelType.EXPIRED, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity,
                            stopOrder.averagePrice, stopOrder.getSourceId(), null, stopOrder.traderId, stopOrder.accountId, "Self trading prevention.");

                    sendOrderEvent(stopOrder.attributes, eventsEmitter.orderCancelledEvent);
                    processCancelLinkedOrderEvent(stopOrder);
                } else if (status == AggressorMatchStatus.NOT_ENOUGH_BALANCE) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.getOrderId(), CancelType.GENERAL, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity,
                                                        stopOrder.averagePrice, stopOrder.getSourceId(), null, stopOrder.traderId, stopOrder.accountId, "Not enough reserved balance");

                    sendOrderEvent(stopOrder.attributes, eventsEmitter.orderCancelledEvent);
                    processCancelLinkedOrderEvent(stopOrder);

                } else if (stopOrder.getOrderStatus() != OrderStatus.COMPLETELY_FILLED) {
                    eventsEmitter.fillOrderCancelEvent(stopOrder.clientOrderId, CancelType.GENERAL, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity,
                                                        stopOrder.averagePrice, stopOrder.sourceId, null, stopOrder.traderId, stopOrder.accountId, "Insufficient volume on the opposite side of the book.");
                    sendOrderEvent(stopOrder.attributes, eventsEmitter.orderCancelledEvent);
                    processCancelLinkedOrderEvent(stopOrder);
                }
            }

            stopOrdersAsk.pop();
            orders.remove(stopOrder.orderId);

            if (stopOrder.isGTD) {
                if (!processHistoricalOrders) {
                    timeProvider.deleteBreakPoint(stopOrder.GTDIndexInTimeProvider);
                } else { //delete from scheduled timers, when we have any order which we can accept only as cancel order
                    scheduledTimers.remove(stopOrder.orderId);
                }
            }

            if (stopOrder.getOrderType() == OrderType.STOP_LIMIT) {
                eventsEmitter.fillOrderRestateEvent(stopOrder.clientOrderId, stopOrder.getRemainingQuantity(), stopOrder.getCumulativeQuantity(), stopOrder.getAveragePrice(), stopOrder.sourceId, stopOrder.traderId, stopOrder.accountId, OrderType.LIMIT);
                sendOrderEvent(stopOrder.attributes, eventsEmitter.orderRestatedEvent);

                initStopLimit(stopOrder);
                processLimitOrder(stopLimitOrder, stopOrder.orderId, stopOrder.remainingQuantity, stopOrder.cumulativeQuantity, stopOrder.averagePrice);
            }

            returnOrderToPool(stopOrder);
         }
    }

    private void initStopLimit(MEOrder order) {
        //this code initialize stopLimitOrder without linking
        stopLimitOrder.setOrderId(order.clientOrderId);
        stopLimitOrder.setLimitPrice(order.secondaryPrice);
        stopLimitOrder.setQuantity(order.remainingQuantity);
        stopLimitOrder.setSourceId(order.sourceId);
        stopLimitOrder.setSide(order.getSide());
        stopLimitOrder.setTraderId(order.traderId);
        stopLimitOrder.setAccount(order.accountId);
        // A GTD or DAY stop becomes GOOD_TILL_DATE with its computed expiry, so a DAY order keeps
        // the day end already set; any other becomes GOOD_TILL_CANCEL.
        if (order.isGTD) {
            stopLimitOrder.setTimeInForce(TimeInForce.GOOD_TILL_DATE);
            stopLimitOrder.setExpireTime(order.expireTime);
        } else {
            stopLimitOrder.setTimeInForce(TimeInForce.GOOD_TILL_CANCEL);
        }

        if (order.isPostOnly) {
            stopLimitOrder.setAttributes(postOnlyOrderAttribute);
        } else {
            stopLimitOrder.nullifyAttributes();
        }
    }

    private void processOrder(MEOrder order) {
        // Routes by stored type; anything other than MARKET and LIMIT goes to processStopOrder.
        if (order.getOrderType() == OrderType.MARKET) {
            processMarketOrder(order);
        } else if (order.getOrderType() == OrderType.LIMIT) {
            processLimitOrder(order);
        } else {
            processStopOrder(order);
        }
    }



    private void addExecutedOrderId(MEOrder order) {
        // Remembers a filled OUO leg that no partner has linked yet, as a pooled copy of its id,
        // so a partner arriving within 10 minutes is cancelled as filled instead of rejected.
        if (order.linkageType == LinkageType.OUO_LINKAGE && order.linkedOrderId.length() <= 0) { //if it OUO order but we not use him as link yet
            BinaryAsciiString newId = orderIdMemoryManager.getNew();
            BinaryArrayUtils.assign(newId, order.getExternalOrderId());
            timeProvider.addBreakPoint(timeProvider.getCurrentTime() + MILLISECONDS_IN_MINUTE*10, newId, idConsumer, 1);
            executedLinkedOrders.put(newId);
        }
    }

    /**
     * Links a new order to the partner named by attribute 583, rebuilding the partner's key in the
     * shared orderId buffer; returns true only when a link was made. OUO links to a live book
     * order; OSO links to its parked primary, which then leaves waitingOrders, loses its timer and
     * trades.
     */
    private boolean tryLinking(MEOrder order, OrderEntryRequestInfo newRequestInfo) {
        //we still have attributes and linkedOrderId and this is must be OSO, OUO or OSO_AND_OUO order
        if (newRequestInfo.hasAttributes() && hasAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY)) {
            CharSequence originalOrderId = getAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY);
            BinaryArrayUtils.assign(orderId, originalOrderId);
            orderId.append(uniqueUUID);
            orderId.appendFastHex(newRequestInfo.getSourceId());
            if (order.linkageType == LinkageType.OUO_LINKAGE){
                MEOrder mainOrder = orders.get(orderId, null);
                if (mainOrder == null){
                    return false;
                }

                return mainOrder.linkWithOrder(order);
            } else if (order.linkageType == LinkageType.OSO_LINKAGE) {

                MEOrder mainOrder = waitingOrders.get(orderId, null);//waitingOrders have only OSO orders with status PendingNew, so mainOrder is maybe first OSO or OSO_AND_OUO order
                if (mainOrder == null) {
                    return false;
                }

                boolean successfullyLinked = mainOrder.linkWithOrder(order);
                if (!successfullyLinked) {
                    return false;
                }

                //after successfully linking we can move order from waitingList in orderBook!
                waitingOrders.remove(mainOrder.getExternalOrderId());
                timeProvider.deleteBreakPoint(mainOrder.waitingIndexInTimeProvider);
                mainOrder.waitingIndexInTimeProvider = -1L;

                processOrder(mainOrder);
                return true;
            } else if (order.linkageType == LinkageType.OSO_AND_OUO_LINKAGE){
                //if newRequestInfo was third leg of OSO_AND_OUO, second leg order will has reference on first (main order) by order id

                MEOrder mainOrder = waitingOrders.get(orderId, null);//waitingOrders have only OSO orders with status PendingNew, so mainOrder is maybe first OSO or OSO_AND_OUO order
                if (mainOrder == null) {
                    return false;
                }

                // When the parked mainOrder's linkedOrderId names another parked leg, the ids are
                // chained: that leg to mainOrder, mainOrder to the new order and the new order
                // back to mainOrder; that leg then leaves waitingOrders, loses its timer and
                // trades.
                MEOrder firstLegOrder = waitingOrders.get(mainOrder.linkedOrderId, null); //waitingOrders may not have first leg order!
                if (firstLegOrder != null) {
                    BinaryArrayUtils.assign(firstLegOrder.linkedOrderId, mainOrder.getExternalOrderId());
                    BinaryArrayUtils.assign(mainOrder.linkedOrderId, order.getExternalOrderId());
                    BinaryArrayUtils.assign(order.linkedOrderId, mainOrder.getExternalOrderId());

                    waitingOrders.remove(firstLegOrder.getExternalOrderId());
                    timeProvider.deleteBreakPoint(firstLegOrder.waitingIndexInTimeProvider);
                    firstLegOrder.waitingIndexInTimeProvider = -1L;

                    processOrder(firstLegOrder);
                }

                boolean successfullyLinked = mainOrder.linkWithOrder(order);
                if (!successfullyLinked){
                    return false;
                }

                /*the remaining legs stay in waitingOrders; they are moved to the book by
                changeLinkedOrder/execWaitingOrders once the first leg is filled*/
                return true;
            }
        }

        return false;
    }

    private void tryToCreateLink(MEOrder order, OrderEntryRequestInfo newRequestInfo) {
        // Sets the linkage type from attribute 1385; OSO and OSO_AND_OUO orders are parked in
        // waitingOrders, and one that names no partner gets a 10-minute breakpoint with
        // waitingConsumer.
        if (newRequestInfo.hasAttributes() && checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OUO_ORDER_VALUE)) { //an OUO order has an attribute 1385 with a value of 3
            order.linkageType = LinkageType.OUO_LINKAGE;
        } else if (newRequestInfo.hasAttributes() && checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_ORDER_VALUE)) { //An OSO order has an attribute 1385 with a value of 2
            order.linkageType = LinkageType.OSO_LINKAGE;

            waitingOrders.put(order.getExternalOrderId(), order);
            if (!hasAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY)) {
                order.waitingIndexInTimeProvider = timeProvider.addBreakPoint(timeProvider.getCurrentTime() + MILLISECONDS_IN_MINUTE*10, order, waitingConsumer, 1);
            }

        } else if (newRequestInfo.hasAttributes() && checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_AND_OUO_ORDER_VALUE)) { //An OSO_AND_OUO order has an attribute 1385 with a value of 100
            order.linkageType = LinkageType.OSO_AND_OUO_LINKAGE;

            waitingOrders.put(order.getExternalOrderId(), order); //in OSO_AND_OUO linkage order state be PendingNew so it can exist in waitingList
            if (!hasAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY)) {
                order.waitingIndexInTimeProvider = timeProvider.addBreakPoint(timeProvider.getCurrentTime() + MILLISECONDS_IN_MINUTE*10, order, waitingConsumer, 1);
            }
        }
    }

    private void setExternalOrderId(OrderNewRequestInfo newRequestInfo) {
        // Builds the request's internal key in the shared orderId buffer, read right after by the
        // duplicate checks.
        BinaryArrayUtils.assign(orderId, newRequestInfo.getOrderId());
        orderId.append(uniqueUUID);
        orderId.appendFastHex(newRequestInfo.getSourceId());
    }

    private void processNewStopOrder(OrderNewRequestInfo newRequestInfo) {
        setExternalOrderId(newRequestInfo);
        if (!orders.containsKey(orderId) && !waitingOrders.containsKey(orderId)) {
            OrderEventInfo orderEvent = eventsEmitter.orderNewEvent;
            if (newRequestInfo.hasAttributes()
                    && (checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_ORDER_VALUE)
                    || checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_AND_OUO_ORDER_VALUE))
                    && hasAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY)) {
                eventsEmitter.fillOrderPendingNewEvent(newRequestInfo.getOrderId(), newRequestInfo.getQuantity(), newRequestInfo.getSourceId(), newRequestInfo.getTraderId(), newRequestInfo.getAccount())
                        .setAveragePrice(Decimal64Utils.NaN);
                orderEvent = eventsEmitter.orderPendingNewEvent;
            } else {
                eventsEmitter.fillOrderNewEvent(newRequestInfo.getOrderId(),
                        newRequestInfo.getQuantity(),
                        newRequestInfo.getSourceId(),
                        newRequestInfo.getTraderId(),
                        newRequestInfo.getAccount())
                        .setAveragePrice(Decimal64Utils.NaN);
            }

            sendOrderEvent(newRequestInfo.getAttributes(), orderEvent);
            processStopOrder(newRequestInfo, orderId, newRequestInfo.getQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN);
        } else {
            rejectNewOrder(newRequestInfo, 0, 10, tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence)newRequestInfo.getOrderId()));
        }
    }

    private void processNewMarketOrder(OrderNewRequestInfo newRequestInfo) {
        setExternalOrderId(newRequestInfo);
        if (!orders.containsKey(orderId) && !waitingOrders.containsKey(orderId)) {
            OrderEventInfo orderEvent = eventsEmitter.orderNewEvent;

            if (newRequestInfo.hasAttributes()
                    && (checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_ORDER_VALUE)
                    || checkAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE, OSO_AND_OUO_ORDER_VALUE))
                    && hasAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY)) {
                eventsEmitter.fillOrderPendingNewEvent(newRequestInfo.getOrderId(), newRequestInfo.getQuantity(), newRequestInfo.getSourceId(), newRequestInfo.getTraderId(), newRequestInfo.getAccount())
                        .setAveragePrice(Decimal64Utils.NaN);
                orderEvent = eventsEmitter.orderPendingNewEvent;
            } else {
                eventsEmitter.fillOrderNewEvent(newRequestInfo.getOrderId(),
                        newRequestInfo.getQuantity(),
                        newRequestInfo.getSourceId(),
                        newRequestInfo.getTraderId(),
                        newRequestInfo.getAccount())
                        .setAveragePrice(Decimal64Utils.NaN);
            }
            sendOrderEvent(newRequestInfo.getAttributes(), orderEvent);
            processMarketOrder(newRequestInfo, orderId, newRequestInfo.getQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN);
        } else {
            rejectNewOrder(newRequestInfo, 0, 10, tempMutableString.assign("Attempt to send order with existing Id: ").append((CharSequence)newRequestInfo.getOrderId()));
        }
    }

    private void processOrderType(OrderNewRequestInfo newRequestInfo) {
        // A stop price wins over a limit price, so an order with both goes the stop route.
        if (newRequestInfo.hasStopPrice()) {
            processNewStopOrder(newRequestInfo);
        } else if (newRequestInfo.hasLimitPrice()) {
            processNewLimitOrder(newRequestInfo);
        } else {//has only qty
            processNewMarketOrder(newRequestInfo);
        }
    }

    private void processNewOrder(OrderNewRequestInfo newRequestInfo) {

        // Before any event, a request naming a partner through key 583 is checked against that
        // partner: an OUO partner remembered as filled gets a cancel, an absent OUO partner a
        // reject, and OSO and OSO_AND_OUO partners must be parked in waitingOrders. Other
        // contingency values pass through.
        if (newRequestInfo.hasAttributes() && hasAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY)) {
            CharSequence originalOrderId = getAttributeValue(newRequestInfo.getAttributes(), LINKED_ORDER_ID_KEY);
            CharSequence linkageType = getAttributeValue(newRequestInfo.getAttributes(), CONTINGENCY_TYPE);
            BinaryArrayUtils.assign(orderId, originalOrderId);
            orderId.append(uniqueUUID);
            orderId.appendFastHex(newRequestInfo.getSourceId());
            // check whether we have other order's id for link (if we don't have it we must reject this order) and it order not yet executed
            if (CharSequenceUtils.equals(linkageType, OUO_ORDER_VALUE)){
                if (executedLinkedOrders.containsKey(orderId)) {
                    eventsEmitter.fillOrderCancelEvent(newRequestInfo.getOrderId(), CancelType.GENERAL, newRequestInfo.getQuantity(), Decimal64Utils.ZERO, Decimal64Utils.NaN,
                                                        newRequestInfo.getSourceId(), null, newRequestInfo.getTraderId(), newRequestInfo.getAccount(), "Linked OUO order was completely filled");
                    sendOrderEvent(newRequestInfo.getAttributes(), eventsEmitter.orderCancelledEvent);
                    return;
                } else if (!orders.containsKey(orderId)) {
                    rejectNewOrder(newRequestInfo,5, 11, tempMutableString.assign("Attempt to send linked order with unexisting other order for linking. Bad order id is: ").append((CharSequence)newRequestInfo.getOrderId()));
                    return;
                }
            } else if (CharSequenceUtils.equals(linkageType, OSO_ORDER_VALUE)){
                if (!waitingOrders.containsKey(orderId)){
                    rejectNewOrder(newRequestInfo,5, 11, tempMutableString.assign("Attempt to send linked order with unexisting other order for linking. Bad order id is: ").append((CharSequence)newRequestInfo.getOrderId()));
                    return;
                }
            } else if (CharSequenceUtils.equals(linkageType, OSO_AND_OUO_ORDER_VALUE)) {
                //In this linkage type we have Id of first leg, not second leg! And every second leg need first leg.
                if (!waitingOrders.containsKey(orderId)) {
                    rejectNewOrder(newRequestInfo, 5, 11, tempMutableString.assign("Attempt to send linked order with unexisting other order for linking. Bad order id is: ").append((CharSequence) newRequestInfo.getOrderId()));
                    return;
                }
            }
        }

        processOrderType(newRequestInfo);
    }

    void onIdConsumer(BinaryAsciiString id) {
        // Forgets a remembered executed OUO id and returns its pooled string.
        executedLinkedOrders.remove(id);
        orderIdMemoryManager.delete(id);
    }

    void onGTDConsumer(MEOrder order) {
        // Expires a GTD or DAY order: cancel event, linked-order handling, removal with its L3
        // CANCEL, pooling, then stops and released legs.
        eventsEmitter.fillOrderCancelEvent(order.clientOrderId, CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity, order.averagePrice,
                order.getSourceId(), "CancelGTD", order.traderId, order.accountId, "Order has been expired.");
        sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);

        processCancelLinkedOrderEvent(order);
        removeOrder(order.orderId);
        returnOrderToPool(order);

        execStopOrders();
        execWaitingOrders();

        // This path runs outside sendRequest, so it flushes packageHeader itself.
        if (packageHeader.getEntries().size() > 0) {
            sendMarketDataEvent(packageHeader);
        }
    }

    void onWaitingConsumer(MEOrder order) {
        // Expires a parked order: it is only in waitingOrders, so no book or market-data change is
        // needed.
        eventsEmitter.fillOrderCancelEvent(order.clientOrderId, CancelType.EXPIRED, order.remainingQuantity, order.cumulativeQuantity,
                order.averagePrice, order.getSourceId(), "CancelWaitingOrders", order.traderId, order.accountId, "Order has been expired.");
        sendOrderEvent(order.attributes, eventsEmitter.orderCancelledEvent);

        waitingOrders.remove(order.getExternalOrderId());
        processCancelLinkedOrderEvent(order); //here may be OSO_AND_OUO order
        returnOrderToPool(order);
    }

    private void appendToSnapshot(HeapWithDictionary<MEOrderInfo, BinaryAsciiString> bookSide, QuoteSide side) {
        // Adds every order of one side in the heap's storage order, which need not be price order;
        // each entry carries the order's internal id and remaining size.
        Object[] orders = HeapHelper.getValues(bookSide);

        for (int i = 0; i < bookSide.getCount(); ++i) {
            MEOrder order = (MEOrder)orders[i];
            PackageHeaderFillerUtil.addL3EntryNew(snapshotHeader, order.price, exchangeId, order.orderId, side, order.remainingQuantity, 1, InsertType.ADD_BACK);
        }
    }

    @Override
    public PackageHeaderInfo getSnapshot() {
        // The snapshot is built in a header of its own, so no later update sends its entries. The
        // returned object is reused by the next getSnapshot.
        snapshotHeader.clear();
        snapshotHeader.setPackageType(PackageType.VENDOR_SNAPSHOT);
        snapshotHeader.setTimeStampMs(timeProvider.getCurrentTime());

        appendToSnapshot(limitOrdersAsk, QuoteSide.ASK);
        appendToSnapshot(limitOrdersBid, QuoteSide.BID);

        // An empty book is sent as one LEVEL_THREE BOOK_RESET entry, so the snapshot is never
        // empty.
        if (snapshotHeader.getEntries().size() == 0) {
            BookResetEntry bookResetEntry = (BookResetEntry) snapshotHeader.addNew(EntryType.BOOK_RESET);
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

    public void setMinimalSeverityToLog(Severity minSeverity) {
        this.minSeverity = minSeverity;
    }

    public Severity getMinimalSeverityToLog() {
        return minSeverity;
    }

    @Override
    public void close() throws IOException {
        // Drops references to state, pools and listeners; methods that use these fields cannot run
        // afterwards.
        uniqueUUID = null;
        GTDConsumer = null;
        marketConsumers = null;
        orderEventConsumers = null;
        orders = null;
        limitOrdersAsk = null;
        limitOrdersBid = null;
        stopOrdersAsk = null;
        stopOrdersBid = null;
        eventsEmitter = null;
        symbol = null;
        logger = null;
        timeProvider = null;

        ordersMemoryManager = null;
        attributesMemoryManager = null;
        orderIdMemoryManager = null;

        packageHeader = null;

        logBuilder = null;
        tempMutableString = null;
        originalOrderId = null;
        orderId = null;

        heapArrayForDFS = null;
    }


}
