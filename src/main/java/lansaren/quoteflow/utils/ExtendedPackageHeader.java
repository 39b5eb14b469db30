/*
 * Keeps a PackageHeader's book entries filled from reusable pooled objects, so a header can be
 * refilled again and again without allocating new entries or strings. Each entry type and each
 * string kind has its own APMemoryManager. insertNew takes an object from the matching pool and
 * places it in the entry list, and clear hands every listed entry back to its pool.
 * copyFrom(PackageHeaderInfo) drives the deep copy: it copies header fields, empties the list,
 * then calls addAndCopyFrom per source entry, which picks a typed copy overload by the source's
 * runtime type. The header works only on its own extendedEntries list, because setEntries throws.
 */
package lansaren.quoteflow.utils;

import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.messages.universal.BaseEntry;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BasePriceEntry;
import lansaren.timebase.api.messages.universal.BasePriceEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntry;
import lansaren.timebase.api.messages.universal.BookResetEntryInfo;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.L2EntryNew;
import lansaren.timebase.api.messages.universal.L2EntryNewInfo;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L2EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.L3EntryNew;
import lansaren.timebase.api.messages.universal.L3EntryNewInfo;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;
import lansaren.timebase.api.messages.universal.L3EntryUpdateInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryArray;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;
import rtmath.containers.interfaces.BinaryArrayReadOnly;
import rtmath.containers.interfaces.MemoryManager;

/**
 * Every field that has a presence check is copied by one rule: set it when the source has it,
 * otherwise nullify it. This way values left in a reused pooled object never show up in the copy.
 */
public class ExtendedPackageHeader extends PackageHeader {
    /**
     * The init hooks are protected and called from the constructor. A subclass override therefore
     * runs before that subclass's own field initializers and cannot rely on them.
     */
    protected void initL1EntryManager() {
        this.l1EntryManager = new APMemoryManager<>(L1Entry.class);
    }

    protected void initL2EntryNewManager() {
        this.l2EntryNewManager = new APMemoryManager<>(L2EntryNew.class);
    }

    protected void initL2EntryUpdateManager() {
        this.l2EntryUpdateManager = new APMemoryManager<>(L2EntryUpdate.class);
    }

    protected void initL3EntryNewManager() {
        this.l3EntryNewManager = new APMemoryManager<>(L3EntryNew.class);
    }

    protected void initL3EntryUpdateManager() {
        this.l3EntryUpdateManager = new APMemoryManager<>(L3EntryUpdate.class);
    }

    protected void initTradeManager() {
        this.tradeEntryManager = new APMemoryManager<>(TradeEntry.class);
    }

    protected void initBookResetManager() {
        this.bookResetEntryManager = new APMemoryManager<>(BookResetEntry.class);
    }

    /**
     * The creator hands out BinaryAsciiString instances while the pool is typed as CharSequence.
     * The copy overloads cast pooled values back to BinaryAsciiString, so an override must keep
     * creating that class.
     */
    protected void initBinaryStringManager() {
        this.binaryAsciiManager = new APMemoryManager<>(
            new MemoryManager.Creator<CharSequence>() {

                @Override
                public CharSequence create() {
                    return new BinaryAsciiString();
                }

                @Override
                public CharSequence[] create(int size) {
                    return new BinaryAsciiString[size];
                }
            }
        );
    }

    /**
     * Same shape as the ASCII pool but with MutableString, which is what the TradeEntry condition
     * copy casts its pooled value to before assign.
     */
    protected void initTextStringManager() {
        this.mutableStringManager = new APMemoryManager<>(
            new MemoryManager.Creator<CharSequence>() {
                @Override
                public CharSequence create() {
                    return new MutableString();
                }

                @Override
                public CharSequence[] create(int size) {
                    return new MutableString[size];
                }
            }
        );
    }

    /**
     * One pool per entry type. clear picks a pool by the entry's class and insertNew picks one by
     * EntryType, so an object must always be deleted into the pool it came from.
     */
    protected APMemoryManager<L2EntryNew> l2EntryNewManager;
    protected APMemoryManager<L3EntryNew> l3EntryNewManager;
    protected APMemoryManager<L2EntryUpdate> l2EntryUpdateManager;
    protected APMemoryManager<L3EntryUpdate> l3EntryUpdateManager;
    protected APMemoryManager<L1Entry> l1EntryManager;
    protected APMemoryManager<TradeEntry> tradeEntryManager;
    protected APMemoryManager<BookResetEntry> bookResetEntryManager;

    // AsciiString
    protected APMemoryManager<CharSequence> binaryAsciiManager;
    // TextString
    protected APMemoryManager<CharSequence> mutableStringManager;

    /**
     * Used only for the entitlement id buffer in copyFrom(PackageHeaderInfo). It is built by its
     * field initializer rather than an init hook, so subclasses cannot swap it.
     */
    private APMemoryManager<BinaryArray> binaryArrayManager = new APMemoryManager<BinaryArray>(BinaryArray.class);


    /**
     * extendedEntries is already set when this body runs, because field initializers run before
     * the constructor body. Assigning entries first means the header starts on its owned list.
     */
    public ExtendedPackageHeader() {
        this.entries = extendedEntries;
        initBookResetManager();
        initL1EntryManager();
        initL2EntryNewManager();
        initL2EntryUpdateManager();
        initL3EntryNewManager();
        initL3EntryUpdateManager();
        initTradeManager();
        initBinaryStringManager();
        initTextStringManager();
    }

    /**
     * The owned list that entries points at. Each object placed in it by insertNew comes from one
     * of the pools above, which clear's class dispatch relies on.
     */
    ObjectArrayList<BaseEntryInfo> extendedEntries = new ObjectArrayList<BaseEntryInfo>();

    /**
     * Points entries back at the owned list and then empties it through clear, which returns each
     * entry to its pool. The caller gets that same list, empty and ready for addNew or
     * addAndCopyFrom.
     */
    public ObjectArrayList<BaseEntryInfo> useEntries() {
        entries = extendedEntries;
        clear();
        return entries;
    }

    @Override
    public void setEntries(ObjectArrayList<BaseEntryInfo> value) {
        // Refusing outside lists keeps the entry list limited to objects that insertNew took from
        // the pools.
        throw new UnsupportedOperationException("We don't support this method in ExtendedPackageHeader");
    }

    @Override
    public void nullifyEntries() {
        super.nullifyEntries();
    }

    @Override
    public PackageHeader reset() {
        return super.reset();
    }

    /**
     * The cast to PackageHeaderInfo selects the deep-copy overload instead of
     * copyFrom(RecordInfo). Any Throwable thrown while building or copying makes this return null,
     * so callers have to check the result.
     */
    @Override
    public ExtendedPackageHeader clone() {
        try {
            ExtendedPackageHeader newObject = new ExtendedPackageHeader();
            newObject.copyFrom((PackageHeaderInfo) this);
            return newObject;
        }
        catch (Throwable e) { return null; }
    }

    /**
     * Pooled entries are handed back before the inherited copy runs, so replacing the list
     * contents there does not strand objects taken from the pools.
     */
    @Override
    public PackageHeader copyFrom(RecordInfo template) {
        clear();
        return super.copyFrom(template);
    }

    /**
     * Copies header fields, reusing buffers this header already holds, then rebuilds the entry
     * list with deep copies drawn from the pools. It returns this.
     */
    public ExtendedPackageHeader copyFrom(PackageHeaderInfo source) {
        // There are three cases. If both sides have an entitlement id, this buffer is reused. If
        // only the source has one, a BinaryArray is taken from binaryArrayManager. If only this
        // header has one, its buffer goes back to the pool and the field is nullified.
        if (source.hasEntitlementId() && this.hasEntitlementId()) {
            ((BinaryArray) (Object) this.getEntitlementId()).clear();
            ((BinaryArray) (Object) this.getEntitlementId()).append(source.getEntitlementId());
        } else if (source.hasEntitlementId()) {
            // The buffer is cleared before append because an array from the pool may still hold
            // bytes from an earlier use.
            this.setEntitlementId((BinaryArrayReadOnly) binaryArrayManager.getNew());
            ((BinaryArray) (Object) this.getEntitlementId()).clear();
            ((BinaryArray) (Object) this.getEntitlementId()).append(source.getEntitlementId());
        } else if (this.hasEntitlementId()) {
            binaryArrayManager.delete((BinaryArray) (Object) this.getEntitlementId());
            this.nullifyEntitlementId();
        }
        if (!source.hasEntries()) clear();
        if (source.hasCurrencyCode()) this.setCurrencyCode(source.getCurrencyCode());
        else this.nullifyCurrencyCode();
        // Instrument type, package type and timestamp are copied unconditionally. Currency,
        // original timestamp, sequence number and source id are set or nullified by presence.
        this.setInstrumentType(source.getInstrumentType());
        if (source.hasOriginalTimestamp()) this.setOriginalTimestamp(source.getOriginalTimestamp());
        else this.nullifyOriginalTimestamp();
        this.setPackageType(source.getPackageType());
        if (source.hasSequenceNumber()) this.setSequenceNumber(source.getSequenceNumber());
        else this.nullifySequenceNumber();
        if (source.hasSourceId()) this.setSourceId(source.getSourceId());
        else this.nullifySourceId();
        // The symbol object is reused when it already is a MutableString. Otherwise a fresh
        // MutableString is created outside any pool, and the source's characters are assigned into
        // it rather than sharing the source object.
        if (!(symbol instanceof MutableString) || !this.hasSymbol()) this.setSymbol(new MutableString());
        ((MutableString) symbol).assign((CharSequence) source.getSymbol());
        this.setTimeStampMs(source.getTimeStampMs());

        // Emptying the list first returns the old entries to their pools, so the loop's getNew
        // calls can hand those objects out again. Example: a header holding 3 L1 entries, copied
        // from a source with 2, returns 3 to the L1 pool and then takes 2 from it.
        clear();
        // hasEntries is checked on every pass, so a source without entries leaves this list empty.
        for (int i = 0; source.hasEntries() && i < source.getEntries().size(); ++i) {
            addAndCopyFrom(source.getEntries().get(i));
        }
        return this;
    }

    /**
     * Returns each listed entry to the pool for its class, then empties the list; nothing happens
     * when hasEntries is false. Strings held inside the entries stay attached to them, and the
     * copy overloads reuse those buffers when the entry is handed out again. An entry of any other
     * class is only removed from the list.
     */
    public void clear() {
        if (!hasEntries())
            return;
        for (int i = 0; i < getEntries().size(); ++i) {
            if (getEntries().get(i) instanceof L2EntryNew) {
                l2EntryNewManager.delete((L2EntryNew) getEntries().get(i));
            } else if (getEntries().get(i) instanceof L2EntryUpdate) {
                l2EntryUpdateManager.delete((L2EntryUpdate) getEntries().get(i));
            } else if (getEntries().get(i) instanceof L3EntryNew){
                l3EntryNewManager.delete((L3EntryNew) getEntries().get(i));
            } else if (getEntries().get(i) instanceof L3EntryUpdate) {
                l3EntryUpdateManager.delete((L3EntryUpdate) getEntries().get(i));
            } else if (getEntries().get(i) instanceof L1Entry) {
                l1EntryManager.delete((L1Entry) getEntries().get(i));
            } else if (getEntries().get(i) instanceof TradeEntry) {
                tradeEntryManager.delete((TradeEntry) getEntries().get(i));
            } else if (getEntries().get(i) instanceof BookResetEntry) {
                bookResetEntryManager.delete((BookResetEntry) getEntries().get(i));
            }
        }
        // Without this the list would still reference objects that now belong to the pools and may
        // be handed out elsewhere.
        getEntries().clear();
    }

    /**
     * Add {@link BaseEntry} with type {@code type} to the end of entries.
     * @param type   the type of when added {@link BaseEntry}
     * @return added {@link BaseEntry}
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseEntry> T addNew(EntryType type) {
        // Appends at index size. T is unchecked, so a type that doesn't match the pooled class
        // fails with ClassCastException at the caller. Example: addNew(EntryType.L2_ENTRY_NEW)
        // assigned to an L2EntryNew works, but assigned to an L1Entry it throws.
        return (T) insertNew(type, getEntries().size());
    }

    /**
     * Copies provided {@code source} to the internal storage, if {@code source} type is supported.
     * Currently supported entry types:
     *      {@link L1Entry},
     *      {@link L2EntryNew},
     *      {@link L2EntryUpdate},
     *      {@link L3EntryNew},
     *      {@link L3EntryUpdate},
     *      {@link TradeEntry},
     *      {@link BookResetEntry}
     * @param source Info to be copied.
     * @return the entry stored at the end of entries.
     */
    public BaseEntry addAndCopyFrom(BaseEntryInfo source) {
        return insertAndCopyFrom(getEntries().size(), source);
    }

    /**
     * Inserts provided {@code source} to the internal storage on the specified {@code index}.
     * {@code source} is copied.
     * @param source Info to be copied.
     * @return the entry stored at {@code index}.
     */
    public BaseEntry insertAndCopyFrom(int index, BaseEntryInfo source) {
        // Dispatch is on the source's runtime Info type and the first matching instanceof wins. An
        // object implementing several Info interfaces is copied as the earliest listed one. If no
        // branch matches, nothing is inserted.
        if (source instanceof BookResetEntryInfo)
            copy((BookResetEntryInfo) source, (BookResetEntry) insertNew(EntryType.BOOK_RESET, index));
        else if (source instanceof L1EntryInfo)
            copy((L1EntryInfo) source, (L1Entry) insertNew(EntryType.L1_ENTRY, index));
        else if (source instanceof L2EntryNewInfo)
            copy((L2EntryNewInfo) source, (L2EntryNew) insertNew(EntryType.L2_ENTRY_NEW, index));
        else if (source instanceof L2EntryUpdateInfo)
            copy((L2EntryUpdateInfo) source, (L2EntryUpdate) insertNew(EntryType.L2_ENTRY_UPDATE, index));
        else if (source instanceof L3EntryNewInfo)
            copy((L3EntryNewInfo) source, (L3EntryNew) insertNew(EntryType.L3_ENTRY_NEW, index));
        else if (source instanceof L3EntryUpdateInfo)
            copy((L3EntryUpdateInfo) source, (L3EntryUpdate) insertNew(EntryType.L3_ENTRY_UPDATE, index));
        else if (source instanceof TradeEntryInfo)
            copy((TradeEntryInfo) source, (TradeEntry) insertNew(EntryType.TRADE, index));

        // After an insert, position index holds the entry just inserted, so reading it back
        // returns the filled copy.
        return (BaseEntry) getEntries().get(index);
    }

    /**
     * Takes a fresh object from the pool for type, inserts it at index (shifting later entries
     * right) and returns it. Any type not matched by the earlier branches, TRADE included, gets a
     * TradeEntry.
     */
    public BaseEntry insertNew(EntryType type, int index) {
        if (type == EntryType.BOOK_RESET) {
            getEntries().add(index, bookResetEntryManager.getNew());
            return (BaseEntry) getEntries().get(index);
        } else if (type == EntryType.L1_ENTRY) {
            getEntries().add(index, l1EntryManager.getNew());
            return (BaseEntry) getEntries().get(index);
        } else if (type == EntryType.L2_ENTRY_NEW) {
            getEntries().add(index, l2EntryNewManager.getNew());
            return (BaseEntry) getEntries().get(index);
        } else if (type == EntryType.L2_ENTRY_UPDATE) {
            getEntries().add(index, l2EntryUpdateManager.getNew());
            return (BaseEntry) getEntries().get(index);
        } else if (type == EntryType.L3_ENTRY_NEW) {
            getEntries().add(index, l3EntryNewManager.getNew());
            return (BaseEntry) getEntries().get(index);
        } else if (type == EntryType.L3_ENTRY_UPDATE) {
            getEntries().add(index, l3EntryUpdateManager.getNew());
            return (BaseEntry) getEntries().get(index);
        } else {
            getEntries().add(index, tradeEntryManager.getNew());
            return (BaseEntry) getEntries().get(index);
        }
    }

    /**
     * The cast selects the shared overload, which copies contract, exchange, implied flag, order
     * count, participant id, price, quote id and size. Side and the national flag are copied after
     * that.
     */
    protected void copy(L1EntryInfo source, L1Entry destination) {
        copy((BasePriceEntryInfo) source, (BasePriceEntry) destination);
        if (source.hasSide()) destination.setSide(source.getSide());
        else destination.nullifySide();

        if (source.hasIsNational()) destination.setIsNational(source.isNational());
        else destination.nullifyIsNational();
    }

    /**
     * Shared price fields are copied first through the base overload, then level and side.
     */
    protected void copy(L2EntryNewInfo source, L2EntryNew destination) {
        copy((BasePriceEntry)source, destination);
        if (source.hasLevel()) destination.setLevel(source.getLevel());
        else destination.nullifyLevel();

        if (source.hasSide()) destination.setSide(source.getSide());
        else destination.nullifySide();
    }

    /**
     * Same order as the L2 new-entry copy, with action added between level and side.
     */
    protected void copy(L2EntryUpdateInfo source, L2EntryUpdate destination) {
        copy((BasePriceEntry)source, destination);
        if (source.hasLevel()) destination.setLevel(source.getLevel());
        else destination.nullifyLevel();

        if (source.hasAction()) destination.setAction(source.getAction());
        else destination.nullifyAction();

        if (source.hasSide()) destination.setSide(source.getSide());
        else destination.nullifySide();
    }

    /**
     * Shared price fields come first, then side, insert type and the pooled insert-before id.
     */
    protected void copy(L3EntryNewInfo source, L3EntryNew destination) {
        copy((BasePriceEntry)source, destination);
        if (source.hasSide()) destination.setSide(source.getSide());
        else destination.nullifySide();

        if (source.hasInsertType()) destination.setInsertType(source.getInsertType());
        else destination.nullifyInsertType();

        // When the source has no insert-before id, a buffer left on the reused destination goes
        // back to binaryAsciiManager. Otherwise an existing buffer is reused, or one is taken from
        // the pool, and assign overwrites its contents.
        if (!source.hasInsertBeforeQuoteId()) {
            if (destination.hasInsertBeforeQuoteId()) {
                binaryAsciiManager.delete((BinaryAsciiString)destination.getInsertBeforeQuoteId());
                destination.nullifyInsertBeforeQuoteId();
            }
        } else {
            if (!destination.hasInsertBeforeQuoteId())
                destination.setInsertBeforeQuoteId(binaryAsciiManager.getNew());
            ((BinaryAsciiString)destination.getInsertBeforeQuoteId()).assign(source.getInsertBeforeQuoteId());
        }
    }

    /**
     * Shared price fields first, then side and action. This entry type holds no extra strings, so
     * no pool is touched here.
     */
    protected void copy(L3EntryUpdateInfo source, L3EntryUpdate destination) {
        copy((BasePriceEntry)source, destination);
        if (source.hasSide()) destination.setSide(source.getSide());
        else destination.nullifySide();

        if (source.hasAction()) destination.setAction(source.getAction());
        else destination.nullifyAction();
    }

    /**
     * Trade entries skip the base price overload, so every field, price and size included, is
     * handled here. Each string id uses the three-way pattern: reuse an existing buffer, take one
     * from binaryAsciiManager, or return it and nullify.
     */
    protected void copy(TradeEntryInfo source, TradeEntry destination) {
        if (source.hasBuyerNumberOfOrders())
            destination.setBuyerNumberOfOrders(source.getBuyerNumberOfOrders());
        else
            destination.nullifyBuyerNumberOfOrders();

        // Example: a pooled destination still holding a buyer order id from an earlier use, copied
        // from a source without one, has that buffer deleted back to binaryAsciiManager and the
        // field nullified.
        if (destination.hasBuyerOrderId() && source.hasBuyerOrderId()) {
            ((BinaryAsciiString) destination.getBuyerOrderId()).clear();
            ((BinaryAsciiString) destination.getBuyerOrderId()).append(source.getBuyerOrderId());
        } else if (source.hasBuyerOrderId()) {
            destination.setBuyerOrderId(binaryAsciiManager.getNew());
            ((BinaryAsciiString) destination.getBuyerOrderId()).clear();
            ((BinaryAsciiString) destination.getBuyerOrderId()).append(source.getBuyerOrderId());
        } else if (destination.hasBuyerOrderId()) {
            binaryAsciiManager.delete((BinaryAsciiString) destination.getBuyerOrderId());
            destination.nullifyBuyerOrderId();
        }

        if (destination.hasBuyerParticipantId() && source.hasBuyerParticipantId()) {
            ((BinaryAsciiString) destination.getBuyerParticipantId()).clear();
            ((BinaryAsciiString) destination.getBuyerParticipantId()).append(source.getBuyerParticipantId());
        } else if (source.hasBuyerParticipantId()) {
            destination.setBuyerParticipantId(binaryAsciiManager.getNew());
            ((BinaryAsciiString) destination.getBuyerParticipantId()).clear();
            ((BinaryAsciiString) destination.getBuyerParticipantId()).append(source.getBuyerParticipantId());
        } else if (destination.hasBuyerParticipantId()) {
            binaryAsciiManager.delete((BinaryAsciiString) destination.getBuyerParticipantId());
            destination.nullifyBuyerParticipantId();
        }

        // The condition text uses MutableString from mutableStringManager with assign. The ids use
        // BinaryAsciiString with clear and append.
        if (destination.hasCondition() && source.hasCondition()) {
            ((MutableString) destination.getCondition()).assign(source.getCondition());
        } else if (source.hasCondition()) {
            destination.setCondition(mutableStringManager.getNew());
            ((MutableString) destination.getCondition()).assign(source.getCondition());
        } else if (destination.hasCondition()) {
            mutableStringManager.delete((MutableString) destination.getCondition());
            destination.nullifyCondition();
        }

        if (source.hasContractId()) destination.setContractId(source.getContractId());
        else destination.nullifyContractId();

        if (source.hasExchangeId()) destination.setExchangeId(source.getExchangeId());
        else destination.nullifyExchangeId();

        if (source.hasIsImplied()) destination.setIsImplied(source.isImplied());
        else destination.nullifyIsImplied();

        if (destination.hasMatchId() && source.hasMatchId()) {
            ((BinaryAsciiString) destination.getMatchId()).clear();
            ((BinaryAsciiString) destination.getMatchId()).append(source.getMatchId());
        } else if (source.hasMatchId()) {
            destination.setMatchId(binaryAsciiManager.getNew());
            ((BinaryAsciiString) destination.getMatchId()).clear();
            ((BinaryAsciiString) destination.getMatchId()).append(source.getMatchId());
        } else if (destination.hasMatchId()) {
            binaryAsciiManager.delete((BinaryAsciiString) destination.getMatchId());
            destination.nullifyMatchId();
        }

        if (source.hasPrice()) destination.setPrice(source.getPrice());
        else destination.nullifyPrice();

        if (source.hasSellerNumberOfOrders())
            destination.setSellerNumberOfOrders(source.getSellerNumberOfOrders());
        else
            destination.nullifySellerNumberOfOrders();

        if (destination.hasSellerOrderId() && source.hasSellerOrderId()) {
            ((BinaryAsciiString) destination.getSellerOrderId()).clear();
            ((BinaryAsciiString) destination.getSellerOrderId()).append(source.getSellerOrderId());
        } else if (source.hasSellerOrderId()) {
            destination.setSellerOrderId(binaryAsciiManager.getNew());
            ((BinaryAsciiString) destination.getSellerOrderId()).clear();
            ((BinaryAsciiString) destination.getSellerOrderId()).append(source.getSellerOrderId());
        } else if (destination.hasSellerOrderId()) {
            binaryAsciiManager.delete((BinaryAsciiString) destination.getSellerOrderId());
            destination.nullifySellerOrderId();
        }

        if (destination.hasSellerParticipantId() && source.hasSellerParticipantId()) {
            ((BinaryAsciiString) destination.getSellerParticipantId()).clear();
            ((BinaryAsciiString) destination.getSellerParticipantId()).append(source.getSellerParticipantId());
        } else if (source.hasSellerParticipantId()) {
            destination.setSellerParticipantId(binaryAsciiManager.getNew());
            ((BinaryAsciiString) destination.getSellerParticipantId()).clear();
            ((BinaryAsciiString) destination.getSellerParticipantId()).append(source.getSellerParticipantId());
        } else if (destination.hasSellerParticipantId()) {
            binaryAsciiManager.delete((BinaryAsciiString) destination.getSellerParticipantId());
            destination.nullifySellerParticipantId();
        }

        if (source.hasSide()) destination.setSide(source.getSide());
        else destination.nullifySide();

        if (source.hasSize()) destination.setSize(source.getSize());
        else destination.nullifySize();

        if (source.hasTradeType()) destination.setTradeType(source.getTradeType());
        else destination.nullifyTradeType();
    }

    /**
     * Book reset entries carry no strings, so plain set or nullify covers every field and no pool
     * is used.
     */
    protected void copy(BookResetEntryInfo source, BookResetEntry destination) {
        if (source.hasContractId()) destination.setContractId(source.getContractId());
        else destination.nullifyContractId();

        if (source.hasExchangeId()) destination.setExchangeId(source.getExchangeId());
        else destination.nullifyExchangeId();

        if (source.hasIsImplied()) destination.setIsImplied(source.isImplied());
        else destination.nullifyIsImplied();

        if (source.hasModelType()) destination.setModelType(source.getModelType());
        else destination.nullifyModelType();

        if (source.hasSide()) destination.setSide(source.getSide());
        else destination.nullifySide();
    }

    /**
     * Shared by the L1, L2 and L3 copies. Participant and quote ids follow the three-way buffer
     * pattern, so a reused destination never keeps a stale id.
     */
    protected void copy(BasePriceEntryInfo source, BasePriceEntry destination) {
        if (source.hasContractId()) destination.setContractId(source.getContractId());
        else destination.nullifyContractId();

        if (source.hasExchangeId()) destination.setExchangeId(source.getExchangeId());
        else destination.nullifyExchangeId();

        if (source.hasIsImplied()) destination.setIsImplied(source.isImplied());
        else destination.nullifyIsImplied();

        if (source.hasNumberOfOrders()) destination.setNumberOfOrders(source.getNumberOfOrders());
        else destination.nullifyNumberOfOrders();

        if (destination.hasParticipantId() && source.hasParticipantId()) {
            ((BinaryAsciiString) destination.getParticipantId()).clear();
            ((BinaryAsciiString) destination.getParticipantId()).append(source.getParticipantId());
        } else if (source.hasParticipantId()) {
            destination.setParticipantId(binaryAsciiManager.getNew());
            ((BinaryAsciiString) destination.getParticipantId()).clear();
            ((BinaryAsciiString) destination.getParticipantId()).append(source.getParticipantId());
        } else if (destination.hasParticipantId()) {
            binaryAsciiManager.delete((BinaryAsciiString) destination.getParticipantId());
            destination.nullifyParticipantId();
        }

        if (source.hasPrice()) destination.setPrice(source.getPrice());
        else destination.nullifyPrice();

        if (destination.hasQuoteId() && source.hasQuoteId()) {
            ((BinaryAsciiString) destination.getQuoteId()).clear();
            ((BinaryAsciiString) destination.getQuoteId()).append(source.getQuoteId());
        } else if (source.hasQuoteId()) {
            destination.setQuoteId(binaryAsciiManager.getNew());
            ((BinaryAsciiString) destination.getQuoteId()).clear();
            ((BinaryAsciiString) destination.getQuoteId()).append(source.getQuoteId());
        } else if (destination.hasQuoteId()) {
            binaryAsciiManager.delete((BinaryAsciiString) destination.getQuoteId());
            destination.nullifyQuoteId();
        }

        if (source.hasSize()) destination.setSize(source.getSize());
        else destination.nullifySize();
    }

    /**
     * Sums the total counts of the seven entry pools and binaryAsciiManager. mutableStringManager
     * and binaryArrayManager are not included in the sum.
     */
    @SuppressWarnings("unused")
    public long getTotalNumberOfAllocatedObjects() {
        return l2EntryNewManager.getTotalObjectsCount() +
                l3EntryNewManager.getTotalObjectsCount() +
                l2EntryUpdateManager.getTotalObjectsCount() +
                l3EntryUpdateManager.getTotalObjectsCount() +
                l1EntryManager.getTotalObjectsCount() +
                tradeEntryManager.getTotalObjectsCount() +
                binaryAsciiManager.getTotalObjectsCount() +
                bookResetEntryManager.getTotalObjectsCount();
    }

    /**
     * Sums free counts over the same eight pools as the total count above.
     */
    @SuppressWarnings("unused")
    public long getNumberOfFreeAllocatedObjects() {
        return l2EntryNewManager.getFreeObjectsCount() +
                l3EntryNewManager.getFreeObjectsCount() +
                l2EntryUpdateManager.getFreeObjectsCount() +
                l3EntryUpdateManager.getFreeObjectsCount() +
                l1EntryManager.getFreeObjectsCount() +
                tradeEntryManager.getFreeObjectsCount() +
                binaryAsciiManager.getFreeObjectsCount() +
                bookResetEntryManager.getFreeObjectsCount();
    }
}
