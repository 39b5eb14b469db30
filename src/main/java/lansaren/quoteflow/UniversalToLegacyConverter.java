/*
 * Turns universal package messages into legacy trade, per-exchange level-2 book and best-bid-offer
 * messages and hands them to registered listeners, passing any other message through untouched.
 * While walking a package's entries, the first level-2 or reset entry for an exchange claims a
 * reusable slot and fills its L2 header, and the first L1 entry fills that slot's BBO header; bits
 * in wasEntries record which slot messages are pending. Trades are sent as soon as they are met,
 * while pending L2 and BBO messages go out after the walk. One running sequence number stamps all
 * three kinds, and listeners may not call back into sendPackage.
 */
package lansaren.quoteflow;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.BestBidOfferMessage;
import lansaren.timebase.api.messages.BookUpdateAction;
import lansaren.timebase.api.messages.L2Message;
import lansaren.timebase.api.messages.Level2Action;
import lansaren.timebase.api.messages.MarketEventType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.TradeMessage;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;

import rtmath.containers.APMemoryManager;
import rtmath.containers.DateTimeHelper;
import rtmath.containers.MutableString;
import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.LogProcessor;
import rtmath.containers.interfaces.Severity;

/**
 * Keeps one reusable message object per exchange slot, so listeners receive the same instances
 * again, refilled, on later packages.
 */
public class UniversalToLegacyConverter implements DataProcessor {
    private LogProcessor logger = null;
    private ArrayList<Consumer<MarketMessageInfo>> onEndTransformationList = new ArrayList<>();
    /**
     * Slot i holds the exchange id whose entries go to exchangeL2Messages[i] and bboMessages[i];
     * only the first exchangesCount slots belong to the current package.
     */
    private long[] exchangeIds;
    private L2Message[] exchangeL2Messages;
    private BestBidOfferMessage[] bboMessages;
    // Per exchange: bit 1 - BBO message pending, bit 2 - L2 message pending
    private byte[] wasEntries;
    /**
     * Number of slots claimed by the current package; clear() zeroes it so slots are reused rather
     * than freed.
     */
    private int exchangesCount;

    /**
     * Shared by every trade entry and nullified after each dispatch.
     */
    private TradeMessage tradeMessage = new TradeMessage();

    /**
     * Pool for the actions attached to L2 messages; actions are taken per L2 entry and handed back
     * once their message has been delivered.
     */
    private APMemoryManager<Level2Action> level2ActionManager;

    private MutableString logBuilder = new MutableString();

    /**
     * True while listeners run; checked by sendPackage to reject re-entry, which would rewrite the
     * slot messages being delivered.
     */
    private boolean isOnCallback = false;

    /**
     * Starting capacity is ten exchanges per package, doubled by resizeExchangesList when
     * exceeded.
     */
    public UniversalToLegacyConverter() {
        level2ActionManager = new APMemoryManager<>(Level2Action.class);
        exchangeIds = new long[10];
        exchangeL2Messages = new L2Message[10];
        bboMessages = new BestBidOfferMessage[10];
        wasEntries = new byte[10];

        // Action lists are not created here; fillL2Message creates one when a slot is first used.
        for (int i = 0; i < 10; i++) {
            exchangeL2Messages[i] = new L2Message();
            bboMessages[i] = new BestBidOfferMessage();
            wasEntries[i] = 0;
        }
    }

    @Override
    public void sendPackage(MarketMessageInfo msg) {
        if (isOnCallback) {
            throw new RuntimeException("You try to send new message from callback of this object. We don't support this");
        }

        // Non-package messages are forwarded as they are and take no sequence number.
        if (!(msg instanceof PackageHeaderInfo)) {
            notifyListeners(msg);
            return;
        }

        // Reset comes before the empty check, so an empty package emits nothing and leaves no slot
        // state behind.
        clear();
        PackageHeaderInfo msgPackage = (PackageHeaderInfo) msg;
        if (msgPackage.getEntries().size() == 0)
            return;

        for (int i = 0; i < msgPackage.getEntries().size(); i++) {
            BaseEntryInfo entry = msgPackage.getEntries().get(i);
            // L3 entries are dropped; a warning is logged per entry unless the minimal severity is
            // ERROR.
            if (entry instanceof L3EntryNew || entry instanceof L3EntryUpdate) {
                if (logger != null && minSeverity != Severity.ERROR) {
                    logger.onLogEvent(this, Severity.WARNING, null, DateTimeHelper.append(logBuilder.assign("Time: "), msg.getTimeStampMs())
                            .append("You try to convert L3Entry to legacy format"));
                }
            } else if (entry instanceof L2EntryNew) {
                // Claims or finds the slot for this exchange, filling the L2 header only on the
                // first L2-type entry of the package so actions accumulate in one message.
                int index = findAndFillL2(entry.getExchangeId(), msgPackage, entry);
                L2Message l2Message = exchangeL2Messages[index];
                L2EntryNew l2EntryNew = (L2EntryNew) entry;
                Level2Action action = level2ActionManager.getNew();
                // New-level entries always become INSERT, while update entries carry their own
                // action below.
                action.setAction(BookUpdateAction.INSERT);
                action.setIsAsk(l2EntryNew.getSide() == QuoteSide.ASK);
                action.setLevel(l2EntryNew.getLevel());
                // Order counts are narrowed to int and Decimal64 prices and sizes become doubles.
                action.setNumOfOrders((int) l2EntryNew.getNumberOfOrders());
                action.setPrice(Decimal64Utils.toDouble(l2EntryNew.getPrice()));
                action.setSize(Decimal64Utils.toDouble(l2EntryNew.getSize()));
                if (l2EntryNew.hasQuoteId()) {
                    action.setQuoteId(l2EntryNew.getQuoteId());
                } else {
                    action.nullifyQuoteId();
                }

                l2Message.getActions().add(action);
            } else if (entry instanceof L2EntryUpdate) {
                int index = findAndFillL2(entry.getExchangeId(), msgPackage, entry);
                L2Message l2Message = exchangeL2Messages[index];
                L2EntryUpdate l2EntryUpdate = (L2EntryUpdate) entry;
                Level2Action action = level2ActionManager.getNew();
                action.setAction(l2EntryUpdate.getAction());
                action.setIsAsk(l2EntryUpdate.getSide() == QuoteSide.ASK);
                action.setLevel(l2EntryUpdate.getLevel());
                action.setNumOfOrders((int) l2EntryUpdate.getNumberOfOrders());
                action.setPrice(Decimal64Utils.toDouble(l2EntryUpdate.getPrice()));
                action.setSize(Decimal64Utils.toDouble(l2EntryUpdate.getSize()));
                if (l2EntryUpdate.hasQuoteId()) {
                    action.setQuoteId(l2EntryUpdate.getQuoteId());
                } else {
                    action.nullifyQuoteId();
                }

                l2Message.getActions().add(action);
            } else if (entry instanceof TradeEntry) {
                // Trades are not grouped: a package holding [L2 entry, trade] yields the trade
                // with sequence n and the L2 message with n+1.
                TradeEntry universalTrade = (TradeEntry) entry;
                tradeMessage.setAggressorSide(universalTrade.getSide());
                if (universalTrade.hasCondition()) {
                    tradeMessage.setCondition(universalTrade.getCondition());
                } else {
                    tradeMessage.nullifyCondition();
                }
                tradeMessage.setEventType(MarketEventType.TRADE);
                tradeMessage.setExchangeId(universalTrade.getExchangeId());
                tradeMessage.setPrice(Decimal64Utils.toDouble(universalTrade.getPrice()));
                tradeMessage.setSize(Decimal64Utils.toDouble(universalTrade.getSize()));
                tradeMessage.setCurrencyCode(msgPackage.getCurrencyCode());

                if (msgPackage.hasEntitlementId()) {
                    tradeMessage.setEntitlementId(msgPackage.getEntitlementId());
                } else {
                    tradeMessage.nullifyEntitlementId();
                }

                tradeMessage.setInstrumentType(msgPackage.getInstrumentType());

                tradeMessage.setOriginalTimestamp(msgPackage.getOriginalTimestamp());

                tradeMessage.setTimeStampMs(msgPackage.getTimeStampMs());

                tradeMessage.setSourceId(msgPackage.getSourceId());

                tradeMessage.setSymbol(msgPackage.getSymbol());

                tradeMessage.setSequenceNumber(seqNo++);

                notifyListeners(tradeMessage);

                // Clearing after dispatch keeps optional fields such as condition from leaking
                // into the next trade.
                tradeMessage.nullify();
            } else if (entry instanceof L1Entry) {
                // Same slot lookup as for L2, but checkEntry sees an L1Entry and prepares the BBO
                // message instead.
                int index = findAndFillL2(entry.getExchangeId(), msgPackage, entry);
                BestBidOfferMessage bboMessage = bboMessages[index];
                L1Entry l1Entry = (L1Entry) entry;
                // With several L1 entries for one exchange, the last one's national flag is kept.
                bboMessage.setIsNational(l1Entry.isNational());
                // Any side other than ASK is written to the bid fields.
                if (l1Entry.getSide() == QuoteSide.ASK) {
                    bboMessage.setOfferExchangeId(l1Entry.getExchangeId());
                    bboMessage.setOfferNumOfOrders((int) l1Entry.getNumberOfOrders());
                    bboMessage.setOfferPrice(Decimal64Utils.toDouble(l1Entry.getPrice()));
                    if (l1Entry.hasQuoteId()) {
                        bboMessage.setOfferQuoteId(l1Entry.getQuoteId());
                    } else {
                        bboMessage.nullifyOfferQuoteId();
                    }
                    bboMessage.setOfferSize(Decimal64Utils.toDouble(l1Entry.getSize()));
                } else {
                    bboMessage.setBidExchangeId(l1Entry.getExchangeId());
                    bboMessage.setBidNumOfOrders((int) l1Entry.getNumberOfOrders());
                    bboMessage.setBidPrice(Decimal64Utils.toDouble(l1Entry.getPrice()));
                    if (l1Entry.hasQuoteId()) {
                        bboMessage.setBidQuoteId(l1Entry.getQuoteId());
                    } else {
                        bboMessage.nullifyBidQuoteId();
                    }
                    bboMessage.setBidSize(Decimal64Utils.toDouble(l1Entry.getSize()));
                }
            } else {
                // A book reset claims the slot and marks its L2 message pending without adding
                // actions, so it yields an L2 message with an empty action list; other unmatched
                // entry types are ignored.
                if (msgPackage.getEntries().get(i) instanceof BookResetEntry) {
                    findAndFillL2(entry.getExchangeId(), msgPackage, entry);
                }
            }
        }
        // Slots are visited in order of first appearance, and within a slot the L2 message goes
        // before the BBO message.
        for (int i = 0; i < exchangesCount; i++) {
            if ((wasEntries[i] & 2) > 0) {
                L2Message l2Message = exchangeL2Messages[i];
                // For example, with seqNo at 5 and two exchanges each having L2 and BBO pending,
                // the messages get 5, 6, 7 and 8.
                l2Message.setSequenceNumber(seqNo++);
                notifyListeners(l2Message);

                // Actions go back to the pool only after all listeners have returned; the
                // message's list still refers to them until fillL2Message clears it in a later
                // package.
                for (int j = 0; j < l2Message.getActions().size(); j++) {
                    level2ActionManager.delete((Level2Action) l2Message.getActions().get(j));
                }
            }

            if ((wasEntries[i] & 1) > 0) {
                BestBidOfferMessage bboMessage = bboMessages[i];
                // In snapshot packages a side with no L1 entry is reported with size 0, while
                // incremental packages leave that side unset after fillBBOMessage's nullify.
                if (msgPackage.getPackageType() != PackageType.INCREMENTAL_UPDATE) {
                    if (!bboMessage.hasBidSize())
                        bboMessage.setBidSize(0.0);
                    if (!bboMessage.hasOfferSize())
                        bboMessage.setOfferSize(0.0);
                }
                bboMessage.setSequenceNumber(seqNo++);
                notifyListeners(bboMessage);
            }
        }
    }

    /**
     * Only the count is reset; slot contents are reset as slots are claimed again.
     */
    private void clear() {
        exchangesCount = 0;
    }

    /**
     * Refreshes a slot's L2 header from the package and empties its action list; called at most
     * once per slot per package through checkEntry.
     */
    private void fillL2Message(PackageHeaderInfo msg, long exchangeId, L2Message l2Message) {
        l2Message.setExchangeId(exchangeId);
        l2Message.setIsImplied(false);
        if(!l2Message.hasActions())
            l2Message.setActions(new ObjectArrayList<>());
        l2Message.getActions().clear();
        // Every package type other than INCREMENTAL_UPDATE counts as a snapshot.
        l2Message.setIsSnapshot(msg.getPackageType() != PackageType.INCREMENTAL_UPDATE);
        l2Message.setCurrencyCode(msg.getCurrencyCode());
        l2Message.setSymbol(msg.getSymbol());
        l2Message.nullifyMaxDepth();
        if (msg.hasEntitlementId()) {
            l2Message.setEntitlementId(msg.getEntitlementId());
        } else {
            l2Message.nullifyEntitlementId();
        }
        l2Message.setOriginalTimestamp(msg.getOriginalTimestamp());
        l2Message.setTimeStampMs(msg.getTimeStampMs());
        l2Message.setSourceId(msg.getSourceId());
        l2Message.setInstrumentType(msg.getInstrumentType());
    }

    /**
     * Nullifying first wipes prices, sizes and quote ids from the previous package, so hasBidSize
     * and hasOfferSize are false until an L1 entry sets them.
     */
    private void fillBBOMessage(PackageHeaderInfo msg, long exchangeId, BestBidOfferMessage bboMessage) {
        bboMessage.nullify();
        bboMessage.setTimeStampMs(msg.getTimeStampMs());
        bboMessage.setOriginalTimestamp(msg.getOriginalTimestamp());
        bboMessage.setCurrencyCode(msg.getCurrencyCode());
        bboMessage.setInstrumentType(msg.getInstrumentType());
        bboMessage.setOfferExchangeId(exchangeId);
        bboMessage.setBidExchangeId(exchangeId);
        if (msg.hasEntitlementId()) {
            bboMessage.setEntitlementId(msg.getEntitlementId());
        } else {
            bboMessage.nullifyEntitlementId();
        }
        bboMessage.setSourceId(msg.getSourceId());
        bboMessage.setSymbol(msg.getSymbol());
    }

    /**
     * Doubles all four parallel arrays together, for example from 10 to 20 slots, and gives the
     * new slots fresh messages with empty action lists.
     */
    private void resizeExchangesList() {
        int oldLength = exchangeIds.length;
        exchangeIds = Arrays.copyOf(exchangeIds, exchangeIds.length << 1);
        bboMessages = Arrays.copyOf(bboMessages, bboMessages.length << 1);
        exchangeL2Messages = Arrays.copyOf(exchangeL2Messages, exchangeL2Messages.length << 1);
        wasEntries = Arrays.copyOf(wasEntries, wasEntries.length << 1);
        for (int i = oldLength; i < exchangeIds.length; i++) {
            bboMessages[i] = new BestBidOfferMessage();
            exchangeL2Messages[i] = new L2Message();
            exchangeL2Messages[i].setActions(new ObjectArrayList<>());
            wasEntries[i] = 0;
        }
    }

    /**
     * Bit 1 tracks the BBO message for L1 entries and bit 2 the L2 message for every other entry
     * kind passed here (L2 new, L2 update, book reset).
     */
    private void checkEntry(BaseEntryInfo entry, long exchangeId, PackageHeaderInfo msg, int i) {
        if (entry instanceof L1Entry) {
            if ((wasEntries[i] & 1) == 0) {
                fillBBOMessage(msg, exchangeId, bboMessages[i]);
                wasEntries[i] |= 1;
            }
        } else {
            if ((wasEntries[i] & 2) == 0) {
                fillL2Message(msg, exchangeId, exchangeL2Messages[i]);
                wasEntries[i] |= 2;
            }
        }
    }

    /**
     * Linear search over the claimed slots; for exchanges 7, 3, 7 in one package the results are
     * slots 0, 1 and 0.
     */
    private int findAndFillL2(long exchangeId, PackageHeaderInfo msgPackage, BaseEntryInfo entry) {
        for (int i = 0; i < exchangesCount; i++) {
            if (exchangeIds[i] == exchangeId) {
                checkEntry(entry, exchangeId, msgPackage, i);
                return i;
            }
        }

        if (exchangesCount == exchangeIds.length)
            resizeExchangesList();

        exchangeIds[exchangesCount] = exchangeId;
        // Clears flags left from a previous package that used this slot.
        wasEntries[exchangesCount] = 0;
        checkEntry(entry, exchangeId, msgPackage, exchangesCount);
        exchangesCount++;
        return exchangesCount - 1;
    }


    /**
     * An exception from one listener is logged at ERROR regardless of the minimal severity and
     * does not stop delivery to the rest.
     */
    private void notifyListeners(MarketMessageInfo msg) {
        isOnCallback = true;
        for (int i = 0; i < onEndTransformationList.size(); i++) {
            try {
                onEndTransformationList.get(i).accept(msg);
            } catch (Throwable e) {
                if (logger != null) {
                    logger.onLogEvent(this, Severity.ERROR, e, DateTimeHelper.append(logBuilder.assign("Time: "), msg.getTimeStampMs())
                            .append(" Message: error in user callback"));
                }
            }
        }
        isOnCallback = false;
    }

    @Override
    public void addOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        // The same consumer may be added twice and then receives each message twice; removal drops
        // one occurrence.
        onEndTransformationList.add(consumer);
    }

    @Override
    public void removeOnEndTransformationListener(Consumer<MarketMessageInfo> consumer) {
        onEndTransformationList.remove(consumer);
    }

    public void setLogger(LogProcessor logger) {
        this.logger = logger;
    }

    /**
     * Consulted only for the L3-entry warning.
     */
    private Severity minSeverity = Severity.WARNING;

    public void setMinimalSeverityToLog(Severity minSeverity){
        this.minSeverity = minSeverity;
    }

    public Severity getMinimalSeverityToLog(){
        return minSeverity;
    }

    /**
     * Never reset; it grows by one per emitted trade, L2 and BBO message.
     */
    private long seqNo = 0;
}
