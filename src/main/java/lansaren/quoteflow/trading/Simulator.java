package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.LogMessageGenerator;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.ExchangeOrderBook;
import lansaren.quoteflow.orderbook.interfaces.FullBook;
import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.orderbook.interfaces.SnapshotDecision;
import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.OrderBookHelpers;
import lansaren.quoteflow.utils.PackageHeaderFillerUtil;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.QuoteUpdateAction;
import lansaren.timebase.api.messages.trade.AggressorIndicator;
import lansaren.timebase.api.messages.trade.CancelType;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderEntryRequestInfo;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntryInfo;
import lansaren.timebase.api.messages.universal.InsertType;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.LongToObjectHashMap;
import lansaren.util.collections.generated.ObjectArrayList;

import java.io.IOException;
import java.util.ArrayList;

import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.MutableString;
import rtmath.containers.UUID;
import rtmath.containers.generated.ObjLongPair;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;
import rtmath.containers.interfaces.TimeProvider;

/**
 * Order simulator for one symbol that trades the user's orders against a full order book of
 * several exchanges, where L1Simulator trades against L1 quotes. Request checks, rejects, delayed
 * requests, event delivery through the time provider and GTD expiry are L1Simulator's.
 * <p>
 * Market data comes in through updateByData as L2 or L3 packages. L3 packages go to the book as
 * they are; packages with L2 entries or book resets are turned into L3 entries first (L2 levels
 * become one quote per level), so that the user's resting orders can sit in the same book as
 * quotes of their own (an L2 level index would otherwise count them). The OrderExtension of each quote, filled by SimulatorExtensionProcessor,
 * tells the user's quotes from the market's. Untriggered stop orders are kept in a second book,
 * filed on the side whose price triggers them: buy stops on the ask side, sell stops on the bid
 * side.
 * <p>
 * An order trades only with the quotes of its own exchange. Aggressive fills are at the prices of
 * the quotes taken; a resting order crossed by the market later fills at its own price. The
 * market's quotes are never changed by the user's fills. In PESSIMISTIC mode the size the user
 * took from a market quote is kept in that quote's extension (filledSize), so the same liquidity
 * is not filled twice.
 */
public class Simulator extends L1Simulator {

    private FullOrderBook simulationBook;
    private FullOrderBook stopBook;
    private SimulatorExtensionProcessor orderBookExtensionProcessor = new SimulatorExtensionProcessor();
    /**
     * Extension ids of the processor in each book, for quote.getExtension.
     */
    private int bookExtensionId;
    private int stopBookExtensionId;

    /**
     * Read by SimulatorExtensionProcessor for each quote the books create: when set, the quote's
     * extension starts with these fill totals. During an order's processing they hold the order's
     * running totals, so a rest of the order put into the book keeps its earlier fills.
     */
    boolean needWritePreviousStats = false;
    @Decimal long orderExtensionsFilledSize = Decimal64Utils.ZERO;
    @Decimal long orderExtensionsAveragePrice = Decimal64Utils.ZERO;

    private ExecutionMode executionMode = ExecutionMode.PESSIMISTIC;
    private StopOrdersExecutionMode stopOrdersExecutionMode = StopOrdersExecutionMode.EXECUTE_BY_OPPOSITE_SIDE_PRICE;

    private ConsumerForSubmitEventWithDelay eventSender;
    private ConsumerForDeleteGTDOrders expireConsumer;

    /**
     * Book quote ids of the L2 levels of each exchange, in level order (index 0 is the best
     * level). Ids come from memoryPools.binaryArrayManager and go back when the level is deleted.
     */
    private LongToObjectHashMap<ArrayList<BinaryAsciiString>> askLevelIds = new LongToObjectHashMap<>();
    private LongToObjectHashMap<ArrayList<BinaryAsciiString>> bidLevelIds = new LongToObjectHashMap<>();
    private long levelIdCounter = 0;

    /**
     * Keys of the stops triggered by one pass, copied out before any of them is processed,
     * because processing changes the stop book being enumerated.
     */
    private ArrayList<BinaryAsciiString> triggeredStops = new ArrayList<>();

    // Scratch buffers; their contents hold only until the next call that uses them.
    private BinaryAsciiString orderKey = new BinaryAsciiString();
    private BinaryAsciiString newOrderKey = new BinaryAsciiString();
    private BinaryAsciiString fillKey = new BinaryAsciiString();
    private MutableString reason = new MutableString();

    public Simulator(CharSequence symbol, TimeProvider timeProvider, SimulatorPools poolsObject) {
        super(symbol, timeProvider, poolsObject);
        this.simulationBook = new FullOrderBook(symbol, OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT,
                memoryPools.orderBookPools, DataModelType.LEVEL_THREE);
        this.stopBook = new FullOrderBook(symbol, OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT,
                memoryPools.orderBookPools, DataModelType.LEVEL_THREE);
        this.orderBookExtensionProcessor.simulator = this;
        this.bookExtensionId = simulationBook.associateCustomData(orderBookExtensionProcessor);
        this.stopBookExtensionId = stopBook.associateCustomData(orderBookExtensionProcessor);
        // An L3 snapshot removes the quotes of its exchange that it does not list. The user's
        // quotes are never listed by the market, so they are kept.
        this.simulationBook.setSnapshotProcessor(new lansaren.quoteflow.orderbook.SnapshotProcessor() {
            @Override
            public SnapshotDecision onSnapshotEntry(ExchangeOrderBook exchangeBook, PackageHeaderInfo message,
                                                    BaseEntryInfo entry, OrderBookQuote quote) {
                if (entry == null && quote != null && isUserOrder(quote))
                    return SnapshotDecision.SKIP;
                return super.onSnapshotEntry(exchangeBook, message, entry, quote);
            }
        });
        this.eventSender = new ConsumerForSubmitEventWithDelay(this);
        this.expireConsumer = new ConsumerForDeleteGTDOrders(this);
    }

    public Simulator(CharSequence symbol, TimeProvider timeProvider) {
        this(symbol, timeProvider, null);
    }

    /**
     * The market's quotes and the user's resting orders; getAllQuotes(side) lists them best first.
     */
    public FullBook getSimulationBook() {
        return simulationBook;
    }

    /**
     * True for a quote of the simulation book that holds one of the user's orders.
     */
    public boolean isUserOrder(OrderBookQuote quote) {
        OrderExtension extension = (OrderExtension) quote.getExtension(bookExtensionId);
        return extension != null && extension.isOrderMy;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    public void setStopOrdersExecutionMode(StopOrdersExecutionMode stopOrdersExecutionMode) {
        this.stopOrdersExecutionMode = stopOrdersExecutionMode;
    }

    @Override
    public void setLogger(LogProcessor logger) {
        super.setLogger(logger);
        this.simulationBook.setLogger(logger);
        this.stopBook.setLogger(logger);
    }

    /**
     * Applies the package to the book, then fires the stops it triggers and fills the resting
     * orders it crosses, in that order, so a stop-limit left resting is checked in the same pass.
     * Exceptions are logged, not rethrown.
     */
    @Override
    public void updateByData(PackageHeaderInfo md) {
        try {
            if (isL2Package(md) || hasBookReset(md))
                applyL2Package(md);
            else
                this.simulationBook.update(md);

            if (this.exchangesForOrders.size() > 0) {
                processStopOrders(md);
                processRestingOrders();
            }
        } catch (Throwable throwable) {
            LogMessageGenerator.generateLogMessage(
                    logBuilder,
                    this.getSymbol(),
                    Long.MIN_VALUE,
                    timeProvider.getCurrentTime(),
                    null,
                    (short) -1,
                    "error in update by market data.");
            this.log(Severity.ERROR, throwable, logBuilder);
        }
    }

    /**
     * A package with L2 entries, or of an exchange that has sent L2 levels before (a package of
     * trades or a book reset only, say).
     */
    private boolean isL2Package(PackageHeaderInfo md) {
        for (int a = 0; a < md.getEntries().size(); a++) {
            if (isL2Exchange(md.getEntries().get(a)))
                return true;
        }
        return false;
    }

    /**
     * An L2 entry, or an entry of an exchange that has sent L2 levels before.
     */
    private boolean isL2Exchange(BaseEntryInfo entry) {
        return entry instanceof L2EntryNewInfo || entry instanceof L2EntryUpdateInfo ||
                askLevelIds.get(entry.getExchangeId(), null) != null || bidLevelIds.get(entry.getExchangeId(), null) != null;
    }

    /**
     * The level ids of that exchange and side. Only create (for a new level) stores a new list,
     * since a stored list marks its exchange as an L2 exchange.
     */
    private ArrayList<BinaryAsciiString> getLevelIds(long exchangeId, QuoteSide side, boolean create) {
        LongToObjectHashMap<ArrayList<BinaryAsciiString>> map = side == QuoteSide.ASK ? askLevelIds : bidLevelIds;
        ArrayList<BinaryAsciiString> ids = map.get(exchangeId, null);
        if (ids == null) {
            ids = new ArrayList<>();
            if (create)
                map.put(exchangeId, ids);
        }
        return ids;
    }

    /**
     * Turns a package with L2 entries or book resets into one incremental L3 package. For an L2
     * exchange a new level becomes a new quote, an update changes the level's quote in place, a
     * delete cancels it; a snapshot or a book reset first cancels every level of its exchange
     * (and side, where a reset names one).
     * Its trades are left out, since they name no quote; entries for a level that does not exist
     * are dropped, as the book itself drops them. The book clears a whole exchange on a reset,
     * the user's quotes too, so the reset of an L3 exchange, or its first entry in a snapshot,
     * becomes a cancel of the market's quotes of its exchange (and side, where a reset names one).
     * Other entries of L3 exchanges are passed on as they are.
     */
    private void applyL2Package(PackageHeaderInfo md) {
        ExtendedPackageHeader header = startHeader(memoryPools.tempHeader);
        boolean isSnapshot = md.getPackageType() != PackageType.INCREMENTAL_UPDATE;
        for (int a = 0; a < md.getEntries().size(); a++) {
            BaseEntryInfo entry = md.getEntries().get(a);
            boolean isL2Exchange = isL2Exchange(entry);
            if (entry instanceof BookResetEntryInfo || isSnapshot && isFirstOfExchange(md, a)) {
                if (isL2Exchange)
                    removeLevels(header, entry);
                else
                    cancelMarketQuotes(header, entry);
            }

            if (!isL2Exchange && !(entry instanceof BookResetEntryInfo)) {
                header.addAndCopyFrom(entry);
            } else if (entry instanceof L2EntryNewInfo) {
                L2EntryNewInfo entryNew = (L2EntryNewInfo) entry;
                ArrayList<BinaryAsciiString> ids = getLevelIds(entryNew.getExchangeId(), entryNew.getSide(), true);
                if (entryNew.getLevel() > ids.size())
                    continue;
                BinaryAsciiString id = memoryPools.binaryArrayManager.getNew();
                id.clear().append("L2:").appendFastHex(levelIdCounter++);
                ids.add(entryNew.getLevel(), id);
                PackageHeaderFillerUtil.addL3EntryNew(header, entryNew.getPrice(), entryNew.getExchangeId(), id,
                        entryNew.getSide(), entryNew.getSize(),
                        entryNew.hasNumberOfOrders() ? entryNew.getNumberOfOrders() : 1, InsertType.ADD_BACK);
            } else if (entry instanceof L2EntryUpdateInfo) {
                L2EntryUpdateInfo entryUpdate = (L2EntryUpdateInfo) entry;
                ArrayList<BinaryAsciiString> ids = getLevelIds(entryUpdate.getExchangeId(), entryUpdate.getSide(), false);
                if (entryUpdate.getLevel() >= ids.size())
                    continue;
                if (entryUpdate.getAction() == BookUpdateAction.DELETE) {
                    BinaryAsciiString id = ids.remove(entryUpdate.getLevel());
                    PackageHeaderFillerUtil.addL3EntryUpdate(header, id, entryUpdate.getExchangeId(),
                            entryUpdate.getPrice(), entryUpdate.getSize(), entryUpdate.getSide(), QuoteUpdateAction.CANCEL);
                    memoryPools.binaryArrayManager.delete(id);
                } else {
                    // MODIFY keeps the quote's place in its price level, whatever the new size.
                    PackageHeaderFillerUtil.addL3EntryUpdate(header, ids.get(entryUpdate.getLevel()),
                            entryUpdate.getExchangeId(), entryUpdate.getPrice(), entryUpdate.getSize(),
                            entryUpdate.getSide(), QuoteUpdateAction.MODIFY);
                }
            }
        }
        header.setTimeStampMs(md.getTimeStampMs());
        this.simulationBook.update(header);
        header.clear();
    }

    private static boolean hasBookReset(PackageHeaderInfo md) {
        for (int a = 0; a < md.getEntries().size(); a++) {
            if (md.getEntries().get(a) instanceof BookResetEntryInfo)
                return true;
        }
        return false;
    }

    private void cancelMarketQuotes(ExtendedPackageHeader header, BaseEntryInfo reset) {
        for (QuoteSide side : QuoteSide.values()) {
            if (isResetOfOtherSide(reset, side))
                continue;
            OrderBookList<OrderBookQuote> quotes = simulationBook.getExchange(reset.getExchangeId()).getAllQuotes(side);
            for (int i = 0; i < quotes.size(); i++) {
                OrderBookQuote quote = quotes.getObjectAt(i);
                if (!isUserOrder(quote))
                    PackageHeaderFillerUtil.addL3EntryUpdate(header, fillKey.assign(quote.getQuoteId()), reset.getExchangeId(),
                            quote.getPrice(), quote.getSize(), side, QuoteUpdateAction.CANCEL);
            }
        }
    }

    private boolean isFirstOfExchange(PackageHeaderInfo md, int index) {
        for (int a = 0; a < index; a++) {
            if (md.getEntries().get(a).getExchangeId() == md.getEntries().get(index).getExchangeId())
                return false;
        }
        return true;
    }

    /** A book reset that names one side leaves the other side alone. */
    private static boolean isResetOfOtherSide(BaseEntryInfo entry, QuoteSide side) {
        return entry instanceof BookResetEntryInfo && ((BookResetEntryInfo) entry).hasSide() && ((BookResetEntryInfo) entry).getSide() != side;
    }

    private void removeLevels(ExtendedPackageHeader header, BaseEntryInfo reset) {
        long exchangeId = reset.getExchangeId();
        for (int s = 0; s < 2; s++) {
            QuoteSide side = s == 0 ? QuoteSide.ASK : QuoteSide.BID;
            if (isResetOfOtherSide(reset, side))
                continue;
            ArrayList<BinaryAsciiString> ids = getLevelIds(exchangeId, side, false);
            for (int i = 0; i < ids.size(); i++) {
                PackageHeaderFillerUtil.addL3EntryUpdate(header, ids.get(i), exchangeId,
                        Decimal64Utils.NaN, Decimal64Utils.ZERO, side, QuoteUpdateAction.CANCEL);
                memoryPools.binaryArrayManager.delete(ids.get(i));
            }
            ids.clear();
        }
    }

    /**
     * Clears a header and makes it an incremental package of this symbol at the current time.
     */
    private ExtendedPackageHeader startHeader(ExtendedPackageHeader header) {
        header.clear();
        header.setSymbol(this.symbol);
        header.setPackageType(PackageType.INCREMENTAL_UPDATE);
        header.setTimeStampMs(timeProvider.getCurrentTime());
        return header;
    }

    private void buildKey(BinaryAsciiString out, CharSequence orderId, long sourceId) {
        // Same key as L1Simulator's, which deleteGTDOrder and getOrderStatus rebuild.
        BinaryArrayUtils.assign(out, orderId);
        out.appendFastHex(sourceId);
        out.append(this.uuid);
    }

    private static boolean isSupportedTimeInForce(TimeInForce timeInForce) {
        return timeInForce == TimeInForce.GOOD_TILL_CANCEL || timeInForce == TimeInForce.GOOD_TILL_DATE ||
                timeInForce == TimeInForce.FILL_OR_KILL || timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL;
    }

    private static boolean isImmediate(TimeInForce timeInForce) {
        return timeInForce == TimeInForce.FILL_OR_KILL || timeInForce == TimeInForce.IMMEDIATE_OR_CANCEL;
    }

    private static OrderType getOrderType(OrderEntryRequestInfo order) {
        if (order.hasLimitPrice())
            return order.hasStopPrice() ? OrderType.STOP_LIMIT : OrderType.LIMIT;
        return order.hasStopPrice() ? OrderType.STOP : OrderType.MARKET;
    }

    /**
     * Post Only is FIX tag 18 (ExecInst) equal to "6".
     */
    private static boolean isPostOnly(OrderEntryRequestInfo order) {
        if (!order.hasAttributes())
            return false;
        ObjectArrayList<CustomAttributeInfo> attributes = order.getAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).hasKey() && attributes.get(i).getKey() == 18)
                return CharSequenceUtils.equals(attributes.get(i).getValue(), "6");
        }
        return false;
    }

    /**
     * Checks time in force, the eligible list and Post Only, in that order. Returns 0 when they
     * pass, otherwise the reject code (4 or 6, as L1Simulator's) with its text in reason. Post
     * Only needs a limit price and an order that may rest.
     */
    private int checkOrderParameters(OrderEntryRequestInfo order) {
        if (!isSupportedTimeInForce(order.getTimeInForce())) {
            reason.assign("Simulator supports only GOOD_TILL_CANCEL, GOOD_TILL_DATE, FILL_OR_KILL and IMMEDIATE_OR_CANCEL orders");
            return 4;
        }

        if (getEligibleOrderParameters() != null) {
            objObjPairForValidation.setFirst(getOrderType(order));
            objObjPairForValidation.setSecond(order.getTimeInForce());
            if (!getEligibleOrderParameters().contains(objObjPairForValidation)) {
                reason.assign(this.simulatorName).append(" supports only OrderType/TimeInForce parameters from eligible list");
                return 6;
            }
        }

        if (isPostOnly(order) && (!order.hasLimitPrice() || isImmediate(order.getTimeInForce()))) {
            reason.assign("Simulator supports Post Only option only with LIMIT and STOP_LIMIT orders with GOOD_TILL_CANCEL or GOOD_TILL_DATE");
            return 4;
        }
        return 0;
    }

    /**
     * Price of the first quote on that side of the exchange that counts for the user: the user's
     * own quotes are passed over under NO_SELF_IMPACT. NaN for an empty side.
     */
    @Decimal
    private long bestPrice(long exchangeId, QuoteSide side) {
        OrderBookList<OrderBookQuote> quotes = this.simulationBook.getExchange(exchangeId).getAllQuotes(side);
        for (int i = 0; i < quotes.size(); i++) {
            OrderBookQuote quote = quotes.getObjectAt(i);
            if (this.selfImpact == SelfImpact.SELF_IMPACT || !isUserOrder(quote))
                return quote.getPrice();
        }
        return Decimal64Utils.NaN;
    }

    /**
     * True when an order on side at price trades with an opposite quote at oppositePrice: a bid
     * with any ask at or below it, an ask with any bid at or above it.
     */
    private static boolean crosses(QuoteSide side, @Decimal long price, @Decimal long oppositePrice) {
        if (side == QuoteSide.BID)
            return Decimal64Utils.isLessOrEqual(oppositePrice, price);
        return Decimal64Utils.isGreaterOrEqual(oppositePrice, price);
    }

    /**
     * Weighted with earlier fills: 4 filled at 100 plus 6 at 102 gives (400 + 612) / 10 = 101.2.
     */
    @Decimal
    private static long addToAverage(@Decimal long averagePrice, @Decimal long filledSize,
                                     @Decimal long price, @Decimal long quantity) {
        return Decimal64Utils.divide(
                Decimal64Utils.add(Decimal64Utils.multiply(filledSize, averagePrice), Decimal64Utils.multiply(price, quantity)),
                Decimal64Utils.add(filledSize, quantity));
    }

    private void sendEventAtCurrentTime(Object event) {
        this.timeProvider.addBreakPoint(this.timeProvider.getCurrentTime(), event, this.eventSender, 0);
    }

    /**
     * Fills the shared execution template and returns a pooled copy of it, ready to be sent.
     */
    private OrderTradeReportEvent makeExecution(CharSequence orderId, long exchangeId, Side side,
                                                @Decimal long tradePrice, @Decimal long tradeQuantity,
                                                @Decimal long cumulativeQuantity, @Decimal long averagePrice,
                                                @Decimal long remainingQuantity, long sourceId, long destinationId,
                                                CharSequence traderId, AggressorIndicator aggressorSide) {
        OrderTradeReportEvent execution = this.memoryPools.execution;
        execution.setTradePrice(tradePrice);
        execution.setTradeQuantity(tradeQuantity);
        execution.setCumulativeQuantity(cumulativeQuantity);
        execution.setAveragePrice(averagePrice);
        execution.setRemainingQuantity(remainingQuantity);
        execution.setOrderStatus(Decimal64Utils.isGreater(remainingQuantity, Decimal64Utils.ZERO) ?
                OrderStatus.PARTIALLY_FILLED : OrderStatus.COMPLETELY_FILLED);
        execution.setExchangeId(exchangeId);
        BinaryArrayUtils.assign((BinaryAsciiString) execution.getOrderId(), orderId);
        ((BinaryAsciiString) execution.getEventId()).assign(UUID.random());
        execution.setSide(side);
        execution.setSourceId(sourceId);
        execution.setDestinationId(destinationId);
        execution.setTraderId(traderId);
        execution.setAggressorSide(aggressorSide);
        ((CustomAttribute) execution.getAttributes().get(0)).setValue("Quote");
        execution.setTimeStampMs(this.timeProvider.getCurrentTime());
        OrderTradeReportEvent newExecution = this.memoryPools.orderTradeReportEventManager.getNew();
        copyTo(execution, newExecution);
        return newExecution;
    }

    /**
     * Fills a resting order of the user for quantity at its own price. The execution is only
     * collected in memoryPools.executions; applyUserFills changes the book and sends it, because
     * this is called while the book is being enumerated.
     */
    private void collectUserFill(OrderBookQuote quote, @Decimal long quantity) {
        OrderExtension ext = (OrderExtension) quote.getExtension(bookExtensionId);
        @Decimal long averagePrice = addToAverage(ext.averagePrice, ext.filledSize, quote.getPrice(), quantity);
        ext.filledSize = Decimal64Utils.add(ext.filledSize, quantity);
        ext.averagePrice = averagePrice;
        this.memoryPools.executions.add(makeExecution(ext.clientOrderId, quote.getExchangeId(),
                OrderBookHelpers.quoteToOrderSide(quote.getQuoteSide()), quote.getPrice(), quantity,
                ext.filledSize, averagePrice, Decimal64Utils.subtract(quote.getSize(), quantity),
                ext.targetId, ext.senderId, ext.traderId, AggressorIndicator.ORDER_INITIATOR_IS_PASSIVE));
    }

    /**
     * Shrinks or removes the filled resting orders, then sends their executions.
     */
    private void applyUserFills() {
        ArrayList<OrderTradeReportEvent> executions = this.memoryPools.executions;
        for (int i = 0; i < executions.size(); i++) {
            OrderTradeReportEvent execution = executions.get(i);
            // The passive execution goes back to the order's sender, whose id is in the key.
            buildKey(fillKey, execution.getOrderId(), execution.getDestinationId());
            if (Decimal64Utils.isGreater(execution.getRemainingQuantity(), Decimal64Utils.ZERO))
                changeUserQuoteSize(fillKey, execution.getRemainingQuantity());
            else
                removeUserOrder(fillKey);
            sendEventAtCurrentTime(execution);
        }
        executions.clear();
    }

    /**
     * Walks the opposite side of the order's exchange, best quote first, while the quotes cross
     * the order's limit (a market order crosses every quote), and returns how much of quantity
     * fills. With execute false nothing is sent, for the FOK and Post Only checks.
     * <p>
     * OPTIMISTIC fills the whole quantity in one step at the first quote that counts. PESSIMISTIC
     * fills each quote up to its size (less what the user took from it before), at its price.
     * Under SELF_IMPACT the user's own opposite orders count as quotes and are filled too.
     * The running totals are kept in orderExtensionsFilledSize and orderExtensionsAveragePrice.
     */
    @Decimal
    private long matchOrder(OrderEntryRequestInfo order, @Decimal long quantity, boolean execute) {
        QuoteSide side = OrderBookHelpers.orderToQuoteSide(order.getSide());
        OrderBookList<OrderBookQuote> quotes = this.simulationBook.getExchange(order.getExchangeId())
                .getAllQuotes(OrderBookHelpers.getOppositeSide(side));
        @Decimal long restQuantity = quantity;
        for (int i = 0; i < quotes.size() && Decimal64Utils.isGreater(restQuantity, Decimal64Utils.ZERO); i++) {
            OrderBookQuote quote = quotes.getObjectAt(i);
            if (order.hasLimitPrice() && !crosses(side, order.getLimitPrice(), quote.getPrice()))
                break;
            boolean isUserQuote = isUserOrder(quote);
            if (isUserQuote && this.selfImpact == SelfImpact.NO_SELF_IMPACT)
                continue;

            OrderExtension ext = (OrderExtension) quote.getExtension(bookExtensionId);
            // A user's quote holds only its remaining size; a market quote is reduced by what the
            // user already took from it.
            @Decimal long available = isUserQuote ? quote.getSize() : Decimal64Utils.subtract(quote.getSize(), ext.filledSize);
            @Decimal long fill = restQuantity;
            if (this.executionMode == ExecutionMode.PESSIMISTIC) {
                if (Decimal64Utils.isLessOrEqual(available, Decimal64Utils.ZERO))
                    continue;
                fill = Decimal64Utils.min(restQuantity, available);
            }
            restQuantity = Decimal64Utils.subtract(restQuantity, fill);

            if (execute) {
                this.orderExtensionsAveragePrice = addToAverage(this.orderExtensionsAveragePrice,
                        this.orderExtensionsFilledSize, quote.getPrice(), fill);
                this.orderExtensionsFilledSize = Decimal64Utils.add(this.orderExtensionsFilledSize, fill);
                sendEventAtCurrentTime(makeExecution(order.getOrderId(), order.getExchangeId(), order.getSide(),
                        quote.getPrice(), fill, this.orderExtensionsFilledSize, this.orderExtensionsAveragePrice,
                        restQuantity, order.getDestinationId(), order.getSourceId(), order.getTraderId(),
                        AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR));
                if (isUserQuote)
                    collectUserFill(quote, Decimal64Utils.min(fill, available));
                else if (this.executionMode == ExecutionMode.PESSIMISTIC)
                    ext.filledSize = Decimal64Utils.add(ext.filledSize, fill);
            }
        }
        return Decimal64Utils.subtract(quantity, restQuantity);
    }

    /**
     * Handles an order that has reached its exchange: fills what the book allows, then puts the
     * rest of a GTC or GTD limit order into the book and cancels the rest of any other order. A
     * Post Only order that would fill, or an FOK order that cannot fill completely, is cancelled
     * with nothing filled. The caller sets the order's earlier fills in orderExtensionsFilledSize
     * and orderExtensionsAveragePrice.
     */
    private void executeOrder(OrderEntryRequestInfo order, @Decimal long quantity) {
        if (isPostOnly(order) && Decimal64Utils.isGreater(matchOrder(order, quantity, false), Decimal64Utils.ZERO)) {
            this.memoryPools.orderCancelledEvent.setReason("Post Only order cannot be put in if it can be immediate executed");
            sendOrderCancelledEvent(order, this.orderExtensionsAveragePrice, this.orderExtensionsFilledSize,
                    quantity, CancelType.GENERAL);
            return;
        }
        if (order.getTimeInForce() == TimeInForce.FILL_OR_KILL &&
                Decimal64Utils.isLess(matchOrder(order, quantity, false), quantity)) {
            sendOrderCancelledEvent(order, this.orderExtensionsAveragePrice, this.orderExtensionsFilledSize,
                    quantity, CancelType.GENERAL);
            return;
        }

        @Decimal long restQuantity = Decimal64Utils.subtract(quantity, matchOrder(order, quantity, true));
        applyUserFills();
        if (Decimal64Utils.isLessOrEqual(restQuantity, Decimal64Utils.ZERO))
            return;

        if (!order.hasLimitPrice() || isImmediate(order.getTimeInForce())) {
            // The helper writes the reason only for FOK and IOC orders.
            this.memoryPools.orderCancelledEvent.setReason("Cancellation of market order leftover.");
            sendOrderCancelledEvent(order, this.orderExtensionsAveragePrice, this.orderExtensionsFilledSize,
                    restQuantity, CancelType.GENERAL);
            return;
        }
        buildKey(orderKey, order.getOrderId(), order.getSourceId());
        insertUserQuote(this.simulationBook, order, orderKey, order.getLimitPrice(), restQuantity,
                OrderBookHelpers.orderToQuoteSide(order.getSide()));
    }

    /**
     * Puts a stop order into the stop book, on the side whose price triggers it, and fires it at
     * once if the market has already reached its stop price. An FOK or IOC stop that does not fire
     * at once is cancelled.
     */
    private void placeStopOrder(OrderEntryRequestInfo order, @Decimal long quantity) {
        buildKey(orderKey, order.getOrderId(), order.getSourceId());
        if (!insertUserQuote(this.stopBook, order, orderKey, order.getStopPrice(), quantity,
                OrderBookHelpers.getOppositeSide(OrderBookHelpers.orderToQuoteSide(order.getSide()))))
            return;
        // Firing stops changes the running totals, so the order's own are kept here.
        @Decimal long filledSize = this.orderExtensionsFilledSize;
        @Decimal long averagePrice = this.orderExtensionsAveragePrice;
        processStopOrders(null);

        buildKey(orderKey, order.getOrderId(), order.getSourceId());
        if (isImmediate(order.getTimeInForce()) && this.stopBook.getQuoteById(orderKey, order.getExchangeId()) != null) {
            removeUserOrder(orderKey);
            sendOrderCancelledEvent(order, averagePrice, filledSize, quantity, CancelType.GENERAL);
        }
    }

    /**
     * Inserts one of the user's orders into a book as a quote with the given key, with the
     * extension processor staged from the order, and registers the order. Returns false if the
     * book did not take the quote.
     */
    private boolean insertUserQuote(FullOrderBook book, OrderEntryRequestInfo order, BinaryAsciiString key,
                                    @Decimal long price, @Decimal long size, QuoteSide side) {
        SimulatorExtensionProcessor processor = this.orderBookExtensionProcessor;
        processor.isLastOrderMy = true;
        processor.isStopLimit = book == this.stopBook && order.hasLimitPrice();
        processor.secondaryPrice = processor.isStopLimit ? order.getLimitPrice() : Decimal64Utils.ZERO;
        processor.isPostOnly = isPostOnly(order);
        processor.timeInForce = order.getTimeInForce();
        processor.expireTime = order.getExpireTime();
        BinaryArrayUtils.assign(processor.clientOrderId, order.getOrderId());
        BinaryArrayUtils.assign(processor.traderId, order.getTraderId());
        processor.targetId = order.getDestinationId();
        processor.senderId = order.getSourceId();
        processor.attributes.clear();
        if (order.hasAttributes())
            processor.attributes.addAll(order.getAttributes());
        this.needWritePreviousStats = true;

        ExtendedPackageHeader header = startHeader(book == this.stopBook ? this.memoryPools.stopHeader : this.memoryPools.tempHeader);
        PackageHeaderFillerUtil.addL3EntryNew(header, price, order.getExchangeId(), key, side, size, 1, InsertType.ADD_BACK);
        this.lastQuote = null;
        book.update(header);
        header.clear();
        processor.isLastOrderMy = false;
        processor.attributes.clear();
        this.needWritePreviousStats = false;

        if (this.lastQuote == null) {
            LogMessageGenerator.generateLogMessage(logBuilder, this.getSymbol(), order.getExchangeId(),
                    timeProvider.getCurrentTime(), key, (short) -1, "the book did not take the order.");
            this.log(Severity.ERROR, null, logBuilder);
            return false;
        }
        BinaryAsciiString storedKey = new BinaryAsciiString(key);
        this.exchangesForOrders.put(storedKey, order.getExchangeId());
        this.ordersExtension.put(storedKey, (OrderExtension) this.lastQuote.getExtension(
                book == this.stopBook ? stopBookExtensionId : bookExtensionId));
        // The GTD timer carries the plain order id and source id. deleteGTDOrder rebuilds the key
        // from them.
        if (order.getTimeInForce() == TimeInForce.GOOD_TILL_DATE) {
            ObjLongPair<BinaryAsciiString> objectLongPair = memoryPools.objLongPairMemoryManager.getNew();
            BinaryAsciiString array = memoryPools.binaryArrayManager.getNew();
            objectLongPair.init(array, order.getSourceId());
            array.assign(order.getOrderId());
            long timerKey = timeProvider.addBreakPoint(order.getExpireTime(), objectLongPair, this.expireConsumer, 0);
            this.idToTimeProviderKey.put(storedKey, timerKey);
        }
        return true;
    }

    /**
     * The user's quote with that key, from the stop book or the simulation book; null if neither
     * holds it.
     */
    private OrderBookQuote findUserQuote(BinaryAsciiString key, long exchangeId) {
        OrderBookQuote quote = this.stopBook.getQuoteById(key, exchangeId);
        if (quote != null)
            return quote;
        return this.simulationBook.getQuoteById(key, exchangeId);
    }

    /**
     * Takes the order's quote out of its book and drops the order's registration and GTD timer.
     * Read what is needed from its extension first.
     */
    private void removeUserOrder(BinaryAsciiString key) {
        Long exchangeId = this.exchangesForOrders.get(key);
        if (exchangeId == null)
            return;
        OrderBookQuote quote = this.stopBook.getQuoteById(key, exchangeId);
        FullOrderBook book = this.stopBook;
        if (quote == null) {
            quote = this.simulationBook.getQuoteById(key, exchangeId);
            book = this.simulationBook;
        }
        if (quote != null) {
            ExtendedPackageHeader header = startHeader(book == this.stopBook ? this.memoryPools.stopHeader : this.memoryPools.tempHeader);
            PackageHeaderFillerUtil.addL3EntryUpdate(header, key, exchangeId, quote.getPrice(), quote.getSize(),
                    quote.getQuoteSide(), QuoteUpdateAction.CANCEL);
            book.update(header);
            header.clear();
        }
        if (this.idToTimeProviderKey.containsKey(key))
            this.timeProvider.deleteBreakPoint(this.idToTimeProviderKey.remove(key, -1));
        this.exchangesForOrders.remove(key);
        this.ordersExtension.remove(key);
    }

    /**
     * A partly filled resting order keeps its place in its price level with the smaller size.
     */
    private void changeUserQuoteSize(BinaryAsciiString key, @Decimal long size) {
        Long exchangeId = this.exchangesForOrders.get(key);
        OrderBookQuote quote = exchangeId == null ? null : this.simulationBook.getQuoteById(key, exchangeId);
        if (quote == null)
            return;
        ExtendedPackageHeader header = startHeader(this.memoryPools.tempHeader);
        PackageHeaderFillerUtil.addL3EntryUpdate(header, key, exchangeId, quote.getPrice(), size,
                quote.getQuoteSide(), QuoteUpdateAction.MODIFY);
        this.simulationBook.update(header);
        header.clear();
    }

    /**
     * Fills the user's resting orders that the market now crosses, on every exchange, at their own
     * prices. Only the market's quotes count here: the user's orders never trade with each other
     * while resting.
     */
    private void processRestingOrders() {
        for (int e = 0; e < this.simulationBook.size(); e++) {
            ExchangeOrderBook exchange = this.simulationBook.get(e);
            matchRestingOrders(exchange, QuoteSide.BID);
            matchRestingOrders(exchange, QuoteSide.ASK);
        }
        applyUserFills();
    }

    private void matchRestingOrders(ExchangeOrderBook exchange, QuoteSide side) {
        OrderBookList<OrderBookQuote> quotes = exchange.getAllQuotes(side);
        OrderBookList<OrderBookQuote> opposite = exchange.getAllQuotes(OrderBookHelpers.getOppositeSide(side));
        for (int i = 0; i < quotes.size(); i++) {
            OrderBookQuote quote = quotes.getObjectAt(i);
            // Both sides are sorted best first: past the first quote that does not cross the best
            // opposite quote, nothing on this side can cross.
            if (opposite.size() == 0 || !crosses(side, quote.getPrice(), opposite.getObjectAt(0).getPrice()))
                break;
            if (!isUserOrder(quote))
                continue;
            @Decimal long fill = Decimal64Utils.ZERO;
            for (int j = 0; j < opposite.size() && Decimal64Utils.isLess(fill, quote.getSize()); j++) {
                OrderBookQuote marketQuote = opposite.getObjectAt(j);
                if (!crosses(side, quote.getPrice(), marketQuote.getPrice()))
                    break;
                if (isUserOrder(marketQuote))
                    continue;
                if (this.executionMode == ExecutionMode.OPTIMISTIC) {
                    fill = quote.getSize();
                    break;
                }
                OrderExtension ext = (OrderExtension) marketQuote.getExtension(bookExtensionId);
                @Decimal long take = Decimal64Utils.min(Decimal64Utils.subtract(marketQuote.getSize(), ext.filledSize),
                        Decimal64Utils.subtract(quote.getSize(), fill));
                if (Decimal64Utils.isLessOrEqual(take, Decimal64Utils.ZERO))
                    continue;
                ext.filledSize = Decimal64Utils.add(ext.filledSize, take);
                fill = Decimal64Utils.add(fill, take);
            }
            if (Decimal64Utils.isGreater(fill, Decimal64Utils.ZERO))
                collectUserFill(quote, fill);
        }
    }

    /**
     * Fires every stop whose trigger price the market has reached. md gives the trade prices, and
     * is null when no package is being processed.
     */
    private void processStopOrders(PackageHeaderInfo md) {
        for (int s = 0; s < 2; s++) {
            OrderBookList<OrderBookQuote> stops = this.stopBook.getAllQuotes(s == 0 ? QuoteSide.ASK : QuoteSide.BID);
            for (int i = 0; i < stops.size(); i++) {
                OrderBookQuote stop = stops.getObjectAt(i);
                if (isStopTriggered(stop, md))
                    this.triggeredStops.add(this.memoryPools.binaryArrayManager.getNew().assign(stop.getQuoteId()));
            }
        }
        for (int i = 0; i < this.triggeredStops.size(); i++) {
            triggerStop(this.triggeredStops.get(i));
            this.memoryPools.binaryArrayManager.delete(this.triggeredStops.get(i));
        }
        this.triggeredStops.clear();
    }

    /**
     * A buy stop (filed on the ask side) fires when its price is at or below the reference price,
     * a sell stop when its price is at or above it. The reference is, on the stop's exchange: the
     * best price of the side the order trades against (OPPOSITE_SIDE), of the order's own side
     * (SAME_SIDE), or the last trade of the package (TRADE).
     */
    private boolean isStopTriggered(OrderBookQuote stop, PackageHeaderInfo md) {
        boolean isBuy = stop.getQuoteSide() == QuoteSide.ASK;
        QuoteSide oppositeSide = isBuy ? QuoteSide.ASK : QuoteSide.BID;
        QuoteSide sameSide = isBuy ? QuoteSide.BID : QuoteSide.ASK;
        switch (this.stopOrdersExecutionMode) {
            case EXECUTE_BY_TRADE_PRICE:
                return isStopPriceReached(isBuy, stop.getPrice(), lastTradePrice(md, stop.getExchangeId()));
            case EXECUTE_BY_OPPOSITE_SIDE_PRICE:
                return isStopPriceReached(isBuy, stop.getPrice(), bestPrice(stop.getExchangeId(), oppositeSide));
            case EXECUTE_BY_SAME_SIDE_PRICE:
                return isStopPriceReached(isBuy, stop.getPrice(), bestPrice(stop.getExchangeId(), sameSide));
            default:
                return isStopPriceReached(isBuy, stop.getPrice(), bestPrice(stop.getExchangeId(), sameSide)) ||
                        isStopPriceReached(isBuy, stop.getPrice(), lastTradePrice(md, stop.getExchangeId()));
        }
    }

    private static boolean isStopPriceReached(boolean isBuy, @Decimal long stopPrice, @Decimal long price) {
        return isBuy ? Decimal64Utils.isGreaterOrEqual(price, stopPrice) : Decimal64Utils.isLessOrEqual(price, stopPrice);
    }

    @Decimal
    private static long lastTradePrice(PackageHeaderInfo md, long exchangeId) {
        if (md == null)
            return Decimal64Utils.NaN;
        for (int a = md.getEntries().size() - 1; a >= 0; a--) {
            if (md.getEntries().get(a) instanceof TradeEntryInfo && md.getEntries().get(a).getExchangeId() == exchangeId)
                return ((TradeEntryInfo) md.getEntries().get(a)).getPrice();
        }
        return Decimal64Utils.NaN;
    }

    /**
     * A triggered stop becomes a market order, or a limit order at its secondary price for a
     * stop-limit, with the stop's ids, time in force and earlier fills. A Post Only stop-limit
     * carries the shared Post Only attribute. No new NEW event is sent.
     */
    private void triggerStop(BinaryAsciiString key) {
        Long exchangeId = this.exchangesForOrders.get(key);
        OrderBookQuote stop = exchangeId == null ? null : this.stopBook.getQuoteById(key, exchangeId);
        if (stop == null)
            return;
        OrderExtension ext = this.ordersExtension.get(key);
        Side side = stop.getQuoteSide() == QuoteSide.ASK ? Side.BUY : Side.SELL;
        @Decimal long quantity = stop.getSize();
        OrderNewRequestInterface request = ext.isStopLimit ?
                this.memoryPools.requestFactory.createLimitOrder(ext.clientOrderId, this.symbol, quantity, side,
                        ext.timeInForce, ext.secondaryPrice) :
                this.memoryPools.requestFactory.createMarketOrder(ext.clientOrderId, this.symbol, quantity, side,
                        ext.timeInForce);
        request.setExchangeId(exchangeId);
        request.setSourceId(ext.senderId);
        request.setDestinationId(ext.targetId);
        request.setTraderId(ext.traderId);
        request.setExpireTime(ext.expireTime);
        if (ext.isPostOnly)
            request.setAttributes(this.memoryPools.customAttributes);
        this.orderExtensionsFilledSize = ext.filledSize;
        this.orderExtensionsAveragePrice = ext.averagePrice;
        // The stop leaves the stop book before the new order may rest under the same key. Its
        // extension keeps its values, since only a later stop insert reuses it.
        removeUserOrder(key);
        executeOrder(request, quantity);
        // The trader id and the attribute list are not the pool's, so they are detached first.
        request.nullifyTraderId();
        request.nullifyAttributes();
        this.memoryPools.requestFactory.returnRequestToPool(request);
    }

    private void sendNewEvent(OrderNewRequestInfo newOrderSingle) {
        this.memoryPools.orderNewEvent.setExchangeId(newOrderSingle.getExchangeId());
        BinaryArrayUtils.assign((BinaryAsciiString) this.memoryPools.orderNewEvent.getOrderId(), newOrderSingle.getOrderId());
        memoryPools.orderNewEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.orderNewEvent.setCumulativeQuantity(Decimal64Utils.ZERO);
        memoryPools.orderNewEvent.setRemainingQuantity(newOrderSingle.getQuantity());
        memoryPools.orderNewEvent.setOrderStatus(OrderStatus.NEW);
        memoryPools.orderNewEvent.setSourceId(newOrderSingle.getDestinationId());
        memoryPools.orderNewEvent.setDestinationId(newOrderSingle.getSourceId());
        memoryPools.orderNewEvent.setTraderId(newOrderSingle.getTraderId());
        ((BinaryAsciiString) memoryPools.orderNewEvent.getEventId()).assign(UUID.random());
        OrderNewEvent tempOrderNewEvent = memoryPools.orderNewEventManager.getNew();
        tempOrderNewEvent.copyFrom(memoryPools.orderNewEvent);
        sendEventAtCurrentTime(tempOrderNewEvent);
    }

    /**
     * Called by sendRequest after its field checks. A limit price makes a limit order, a stop
     * price a stop order, both a stop-limit order, neither a market order. A market or stop order
     * to an empty side is rejected.
     */
    @Override
    void processNewOrder(OrderNewRequestInfo newOrderSingle) {
        int errorCode = checkOrderParameters(newOrderSingle);
        if (errorCode != 0) {
            this.rejectNewOrder(newOrderSingle, 0, errorCode, reason);
            return;
        }
        buildKey(orderKey, newOrderSingle.getOrderId(), newOrderSingle.getSourceId());
        if (this.exchangesForOrders.containsKey(orderKey)) {
            this.rejectNewOrder(newOrderSingle, 6, 10,
                    reason.assign("Simulator contains order with OrderId = NewOrder.OrderId and SenderId = NewOrder.SenderId"));
            return;
        }
        if (!newOrderSingle.hasLimitPrice() && Decimal64Utils.isNaN(bestPrice(newOrderSingle.getExchangeId(),
                OrderBookHelpers.getOppositeSide(OrderBookHelpers.orderToQuoteSide(newOrderSingle.getSide()))))) {
            this.rejectNewOrder(newOrderSingle, 0, 6, reason.assign(newOrderSingle.hasStopPrice() ?
                    "Try to send stop order to empty side." : "Try to send market order to empty side"));
            return;
        }

        sendNewEvent(newOrderSingle);
        this.orderExtensionsFilledSize = Decimal64Utils.ZERO;
        this.orderExtensionsAveragePrice = Decimal64Utils.ZERO;
        if (newOrderSingle.hasStopPrice())
            placeStopOrder(newOrderSingle, newOrderSingle.getQuantity());
        else
            executeOrder(newOrderSingle, newOrderSingle.getQuantity());
    }

    /**
     * Cancels a live order, resting or stop. The event reports the order's fill totals and what
     * was left of it.
     */
    @Override
    void processCancelRequest(OrderCancelRequestInfo cancelRequest, CancelType cancelType) {
        buildKey(orderKey, cancelRequest.getOrderId(), cancelRequest.getSourceId());
        Long exchangeId = this.exchangesForOrders.get(orderKey);
        if (exchangeId == null) {
            this.sendCancelReject(cancelRequest, cancelType, 1, 11,
                    reason.assign("Simulator don't contains order with OrderId = cancelRequest.OrderId and SenderId = cancelRequest.SourceId"));
            return;
        }
        OrderBookQuote quote = findUserQuote(orderKey, exchangeId);
        OrderExtension ext = this.ordersExtension.get(orderKey);

        memoryPools.orderCancelledEvent.setCancelType(cancelType);
        memoryPools.orderCancelledEvent.setRemainingQuantity(quote != null ? quote.getSize() : Decimal64Utils.ZERO);
        memoryPools.orderCancelledEvent.setCumulativeQuantity(ext.filledSize);
        memoryPools.orderCancelledEvent.setAveragePrice(Decimal64Utils.isGreater(ext.filledSize, Decimal64Utils.ZERO) ?
                ext.averagePrice : Decimal64Utils.NaN);
        memoryPools.orderCancelledEvent.setSourceId(cancelRequest.getDestinationId());
        memoryPools.orderCancelledEvent.setDestinationId(cancelRequest.getSourceId());
        memoryPools.orderCancelledEvent.setReason(cancelRequest.hasReason() ? cancelRequest.getReason() : "");
        memoryPools.orderCancelledEvent.setTraderId(cancelRequest.getTraderId());
        ((BinaryAsciiString) memoryPools.orderCancelledEvent.getEventId()).assign(UUID.random());
        if (cancelRequest.hasRequestId())
            BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderCancelledEvent.getRequestId(), cancelRequest.getRequestId());
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderCancelledEvent.getOrderId(), cancelRequest.getOrderId());
        memoryPools.orderCancelledEvent.setExchangeId(exchangeId);
        memoryPools.orderCancelledEvent.setTimeStampMs(timeProvider.getCurrentTime());
        memoryPools.orderCancelledEvent.setOrderStatus(OrderStatus.CANCELED);

        removeUserOrder(orderKey);
        OrderCancelEvent tempOrderCancelledEvent = memoryPools.orderCancelledEventManager.getNew();
        tempOrderCancelledEvent.copyFrom(memoryPools.orderCancelledEvent);
        sendEventAtCurrentTime(tempOrderCancelledEvent);
    }

    /**
     * Replaces a live order with a new id: the old order leaves its book, REPLACED is sent, and the
     * new order is then handled like a new one that keeps the old order's fills. Checks run in
     * the order of L1Simulator's.
     */
    @Override
    void processCancelReplaceRequest(OrderReplaceRequestInfo cancelReplaceRequest) {
        int errorCode = checkOrderParameters(cancelReplaceRequest);
        if (errorCode != 0) {
            this.sendCancelReplaceReject(cancelReplaceRequest, errorCode == 6 ? 2 : 0, errorCode, reason);
            return;
        }
        buildKey(orderKey, cancelReplaceRequest.getOriginalOrderId(), cancelReplaceRequest.getSourceId());
        buildKey(newOrderKey, cancelReplaceRequest.getOrderId(), cancelReplaceRequest.getSourceId());
        if (!this.exchangesForOrders.containsKey(orderKey)) {
            this.sendCancelReplaceReject(cancelReplaceRequest, 1, 11,
                    reason.assign("Simulator doesn't contain order with OrderId = CancelReplaceRequest.OriginalOrderId and SenderId = CancelReplaceRequest.SenderId"));
            return;
        }
        if (this.exchangesForOrders.containsKey(newOrderKey)) {
            this.sendCancelReplaceReject(cancelReplaceRequest, 6, 10,
                    reason.assign("Simulator contains order with OrderId = CancelReplaceRequest.OrderId and SenderId = CancelReplaceRequest.SenderId"));
            return;
        }
        if (!cancelReplaceRequest.hasLimitPrice() && !cancelReplaceRequest.hasStopPrice() &&
                Decimal64Utils.isNaN(bestPrice(cancelReplaceRequest.getExchangeId(),
                OrderBookHelpers.getOppositeSide(OrderBookHelpers.orderToQuoteSide(cancelReplaceRequest.getSide()))))) {
            this.sendCancelReplaceReject(cancelReplaceRequest, 2, 6, reason.assign("Trying to replace market order to empty side."));
            return;
        }

        OrderExtension ext = this.ordersExtension.get(orderKey);
        @Decimal long previousFilledSize = ext.filledSize;
        @Decimal long previousAverage = ext.averagePrice;
        // Remaining for the new order is the new quantity minus what was already filled, floored
        // at zero. A new quantity of 10 with 4 filled leaves 6; a new quantity of 3 leaves 0.
        @Decimal long restQuantity = Decimal64Utils.subtract(cancelReplaceRequest.getQuantity(), previousFilledSize);
        memoryPools.orderReplacedEvent.setRemainingQuantity(Decimal64Utils.max(restQuantity, Decimal64Utils.ZERO));
        memoryPools.orderReplacedEvent.setCumulativeQuantity(previousFilledSize);
        memoryPools.orderReplacedEvent.setAveragePrice(Decimal64Utils.isGreater(previousFilledSize, Decimal64Utils.ZERO) ?
                previousAverage : Decimal64Utils.NaN);
        memoryPools.orderReplacedEvent.setSourceId(ext.targetId);
        memoryPools.orderReplacedEvent.setDestinationId(ext.senderId);
        memoryPools.orderReplacedEvent.setTraderId(ext.traderId);
        memoryPools.orderReplacedEvent.setExchangeId(cancelReplaceRequest.getExchangeId());
        memoryPools.orderReplacedEvent.setTimeStampMs(timeProvider.getCurrentTime());
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderReplacedEvent.getOrderId(), cancelReplaceRequest.getOrderId());
        BinaryArrayUtils.assign((BinaryAsciiString) memoryPools.orderReplacedEvent.getOriginalOrderId(), cancelReplaceRequest.getOriginalOrderId());
        ((BinaryAsciiString) memoryPools.orderReplacedEvent.getEventId()).assign(UUID.random());
        // Nothing left to work is acknowledged as COMPLETELY_FILLED.
        memoryPools.orderReplacedEvent.setOrderStatus(Decimal64Utils.isGreater(restQuantity, Decimal64Utils.ZERO) ?
                OrderStatus.REPLACED : OrderStatus.COMPLETELY_FILLED);

        removeUserOrder(orderKey);
        // The REPLACED event is scheduled before any fill the new order makes at once.
        OrderReplaceEvent tempOrderReplacedEvent = this.memoryPools.orderReplacedEventManager.getNew();
        tempOrderReplacedEvent.copyFrom(memoryPools.orderReplacedEvent);
        sendEventAtCurrentTime(tempOrderReplacedEvent);
        if (Decimal64Utils.isLessOrEqual(restQuantity, Decimal64Utils.ZERO))
            return;

        this.orderExtensionsFilledSize = previousFilledSize;
        this.orderExtensionsAveragePrice = previousAverage;
        if (cancelReplaceRequest.hasStopPrice())
            placeStopOrder(cancelReplaceRequest, restQuantity);
        else
            executeOrder(cancelReplaceRequest, restQuantity);
    }

    /**
     * Drops all references; the instance cannot be used after this.
     */
    @Override
    public void close() throws IOException {
        super.close();
        this.simulationBook = null;
        this.stopBook = null;
        this.orderBookExtensionProcessor = null;
        this.eventSender = null;
        this.expireConsumer = null;
        this.askLevelIds = null;
        this.bidLevelIds = null;
        this.triggeredStops = null;
    }
}
