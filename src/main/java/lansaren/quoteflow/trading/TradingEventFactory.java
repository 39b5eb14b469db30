/*
 * Hands out and takes back pooled order events and the string holders they carry, so trading
 * events can be built, cloned and released without a fresh allocation for each message. Each event
 * class, each string holder kind, the attribute lists and the attributes have their own
 * APMemoryManager: create methods take from it with getNew and return methods give back with
 * delete. The create*Event methods and the typed clone overloads fill events with pooled holders,
 * StringBuilder for symbol and text fields and BinaryAsciiString for most ids. returnEventToPool
 * walks the same fields back, sorts each holder to its pool by runtime class, then nullifies the
 * event and deletes it into its own pool.
 */
package lansaren.quoteflow.trading;

import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderCancelEventInterface;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.OrderEventInterface;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderNewEventInfo;
import lansaren.timebase.api.messages.trade.OrderNewEventInterface;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEvent;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingCancelEventInterface;
import lansaren.timebase.api.messages.trade.OrderPendingNewEvent;
import lansaren.timebase.api.messages.trade.OrderPendingNewEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingNewEventInterface;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEventInfo;
import lansaren.timebase.api.messages.trade.OrderPendingReplaceEventInterface;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEventInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceEventInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEventInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEventInterface;
import lansaren.timebase.api.messages.trade.OrderRestateEvent;
import lansaren.timebase.api.messages.trade.OrderRestateEventInfo;
import lansaren.timebase.api.messages.trade.OrderRestateEventInterface;
import lansaren.timebase.api.messages.trade.OrderStatusEvent;
import lansaren.timebase.api.messages.trade.OrderStatusEventInfo;
import lansaren.timebase.api.messages.trade.OrderStatusEventInterface;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEvent;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeCancelEventInterface;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEvent;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeCorrectEventInterface;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.trade.OrderTradeReportEventInfo;
import lansaren.timebase.api.messages.trade.OrderTradeReportEventInterface;
import lansaren.timebase.api.messages.trade.TradeApiMessageInfo;
import lansaren.timebase.api.messages.trade.TradeApiMessageInterface;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.MutableString;
import rtmath.containers.interfaces.MemoryManager;

/**
 * All pools are per-instance fields, so objects taken from one factory are returned by these
 * methods into that same factory's pools; a second factory instance has entirely separate pools.
 */
public class TradingEventFactory {
    /**
     * Pools for the three string holder kinds. returnStringToPool chooses among them by the
     * holder's runtime class, so each holder goes back to the pool of its own class no matter
     * which event field held it.
     */
    private APMemoryManager<BinaryAsciiString> binaryAsciiStringManager = new APMemoryManager<BinaryAsciiString>(BinaryAsciiString.class);
    private APMemoryManager<StringBuilder> stringBuilderManager = new APMemoryManager<StringBuilder>(StringBuilder.class);
    private APMemoryManager<MutableString> mutableStringManager = new APMemoryManager<MutableString>(MutableString.class);

    /**
     * One pool per concrete event class. Each create method, each typed clone and each branch of
     * returnEventToPool uses the pool for its event class, so an event is deleted into the same
     * pool it was taken from.
     */
    private APMemoryManager<OrderTradeReportEvent> orderTradeReportEventManager = new APMemoryManager<>(OrderTradeReportEvent.class);
    private APMemoryManager<OrderCancelRejectEvent> orderCancelRejectEventManager = new APMemoryManager<>(OrderCancelRejectEvent.class);
    private APMemoryManager<OrderReplaceRejectEvent> orderReplaceRejectManager = new APMemoryManager<>(OrderReplaceRejectEvent.class);
    private APMemoryManager<OrderRejectEvent> orderRejectedEventManager = new APMemoryManager<>(OrderRejectEvent.class);
    private APMemoryManager<OrderNewEvent> orderNewEventManager = new APMemoryManager<>(OrderNewEvent.class);
    private APMemoryManager<OrderReplaceEvent> orderReplacedEventManager = new APMemoryManager<>(OrderReplaceEvent.class);
    private APMemoryManager<OrderCancelEvent> orderCancelledEventManager = new APMemoryManager<>(OrderCancelEvent.class);
    private APMemoryManager<OrderStatusEvent> orderStatusEventManager = new APMemoryManager<>(OrderStatusEvent.class);
    private APMemoryManager<OrderPendingCancelEvent> orderPendingCancelEventManager = new APMemoryManager<>(OrderPendingCancelEvent.class);
    private APMemoryManager<OrderPendingReplaceEvent> orderPendingReplaceEventManager = new APMemoryManager<>(OrderPendingReplaceEvent.class);
    private APMemoryManager<OrderPendingNewEvent> orderPendingNewEventManager = new APMemoryManager<>(OrderPendingNewEvent.class);
    private APMemoryManager<OrderTradeCorrectEvent> orderTradeCorrectEventManager = new APMemoryManager<>(OrderTradeCorrectEvent.class);
    private APMemoryManager<OrderTradeCancelEvent> orderTradeCancelEventManager = new APMemoryManager<>(OrderTradeCancelEvent.class);
    private APMemoryManager<OrderRestateEvent> orderRestateEventManager = new APMemoryManager<>(OrderRestateEvent.class);

    /**
     * Pools CustomAttribute objects whatever their value kind. copyAttributes fills them, and
     * returnAttributes and createAttributesList hand them back.
     */
    private APMemoryManager<CustomAttribute> stringAttributeManager = new APMemoryManager<>(CustomAttribute.class);

    /**
     * A Creator is passed instead of a class literal because a parameterized type such as
     * ObjectArrayList<CustomAttributeInfo> has no class literal of its own.
     */
    private APMemoryManager<ObjectArrayList<CustomAttributeInfo>> attributeListManager = new APMemoryManager<ObjectArrayList<CustomAttributeInfo>>(new MemoryManager.Creator<ObjectArrayList<CustomAttributeInfo>>() {
        @Override
        public ObjectArrayList<CustomAttributeInfo> create() {

            return new ObjectArrayList<CustomAttributeInfo>();
        }

        @Override
        public ObjectArrayList<CustomAttributeInfo>[] create(int i) {
            // Java does not allow creating an array of a parameterized type, so a raw array is
            // built and returned under the generic type through an unchecked conversion.
            return new ObjectArrayList[i];
        }
    });

    /**
     * Gives an empty pooled list for attributes; copyAttributes sets it as the attribute list of a
     * cloned event.
     */
    public ObjectArrayList<CustomAttributeInfo> createAttributesList() {
        ObjectArrayList<CustomAttributeInfo> attributeList = this.attributeListManager.getNew();

        // A list from the pool may still hold entries. Each one is handed back to the attribute
        // pool before the list is emptied, so those attributes are not dropped from the pool.
        // Every entry is cast to CustomAttribute, so any other CustomAttributeInfo in a reused
        // list would make the cast throw ClassCastException.
        for (int i = 0; i < attributeList.size(); i++) {
            returnAttributeToPool((CustomAttribute) attributeList.get(i));
        }

        // Cleared only after the loop, because the loop reads the entries by index up to size().
        attributeList.clear();

        return attributeList;
    }

    /**
     * Pooled objects may come back with earlier content, so each create method resets the holder
     * before handing it out: clear here and for MutableString, and setLength(0) for StringBuilder.
     */
    public BinaryAsciiString createBinaryAsciiString() {
        BinaryAsciiString newObject = this.binaryAsciiStringManager.getNew();

        newObject.clear();
        return newObject;
    }

    public StringBuilder createStringBuilder() {
        StringBuilder newObject = this.stringBuilderManager.getNew();

        newObject.setLength(0);

        return newObject;
    }

    public MutableString createMutableString() {
        MutableString newObject = this.mutableStringManager.getNew();

        newObject.clear();
        return newObject;
    }

    /**
     * The three return methods put a holder back as it is, content included. Resetting happens
     * when the matching create method next hands the holder out.
     */
    public void returnStringBuilderToPool(StringBuilder string)
    {
        this.stringBuilderManager.delete(string);
    }

    public void returnBinaryAsciiStringToPool(BinaryAsciiString binaryAsciiString)
    {
        this.binaryAsciiStringManager.delete(binaryAsciiString);
    }

    public void returnMutableStringToPool(MutableString mutableString)
    {
        this.mutableStringManager.delete(mutableString);
    }

    /**
     * Routes a holder to the pool of its runtime class. A CharSequence of any other class, such as
     * a String, matches no branch and is simply dropped, as is null, so only holders of the three
     * pooled kinds are pooled again.
     */
    private void returnStringToPool(CharSequence string)
    {
        if (string instanceof StringBuilder)
        {
            returnStringBuilderToPool((StringBuilder)string);
        } else if (string instanceof BinaryAsciiString)
        {
            returnBinaryAsciiStringToPool((BinaryAsciiString)string);
        }
        else if (string instanceof MutableString)
        {
            returnMutableStringToPool((MutableString)string);
        }
    }

    /**
     * The list's entries are not touched here. returnAttributes releases and clears them before
     * calling this, and createAttributesList releases any that remain when the list is handed out
     * again.
     */
    public void returnAttributesListToPool(ObjectArrayList<CustomAttributeInfo> list)
    {
        this.attributeListManager.delete(list);
    }

    /**
     * The attribute comes straight from the pool with no reset, so it may still carry a key and a
     * value holder from an earlier use. copyAttributes relies on this and refills that value
     * holder when one is present.
     */
    public CustomAttribute createStringAttribute()
    {
        return stringAttributeManager.getNew();
    }

    public void returnAttributeToPool(CustomAttribute attribute)
    {
        stringAttributeManager.delete(attribute);
    }

    /**
     * Builds a trade report whose three given strings sit in pooled holders: the order and event
     * ids in BinaryAsciiString, the symbol in StringBuilder. No other field is touched here;
     * events released through returnEventToPool were nullified before being pooled.
     */
    public OrderTradeReportEvent createOrderTradeReportEvent(CharSequence symbol, CharSequence orderId, CharSequence eventId)
    {
        OrderTradeReportEvent createdEvent = orderTradeReportEventManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        // The getter returns the holder set on the line above, so the cast is to that new
        // BinaryAsciiString, and BinaryArrayUtils.assign writes the given id into it.
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);

        createdEvent.setEventId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getEventId(), eventId);

        // The builder from createStringBuilder is empty, so after append it holds exactly the
        // given symbol.
        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }
    /**
     * Same pattern as the trade report, with the cancel request id placed in the request id field
     * in a BinaryAsciiString.
     */
    public OrderCancelRejectEvent createOrderCancelRejectEvent(CharSequence symbol, CharSequence orderId, CharSequence cancelRequestId)
    {
        OrderCancelRejectEvent createdEvent = orderCancelRejectEventManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);

        createdEvent.setRequestId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString)createdEvent.getRequestId(), cancelRequestId);

        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }
    /**
     * Arguments come as symbol, original order id, then new order id. orderId goes to the order id
     * field and originalOrderId to the original order id field, so swapping the two arguments
     * swaps the two ids in the event.
     */
    public OrderReplaceRejectEvent createOrderReplaceRejectEvent(CharSequence symbol,CharSequence originalOrderId, CharSequence orderId)
    {
        OrderReplaceRejectEvent createdEvent = orderReplaceRejectManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);

        createdEvent.setOriginalOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString)createdEvent.getOriginalOrderId(), originalOrderId);

        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }
    /**
     * Only symbol and order id are filled; the reason stays unset. returnEventToPool releases a
     * reason only if the caller set one, and one of another class, such as a String, is not pooled
     * again.
     */
    public OrderRejectEvent createOrderRejectedEvent(CharSequence symbol, CharSequence orderId)
    {
        OrderRejectEvent createdEvent = orderRejectedEventManager.getNew();

        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);

        return createdEvent;
    }
    /**
     * With nothing added by the caller, an event built here gives back exactly one StringBuilder
     * and one BinaryAsciiString through returnCommonFields.
     */
    public OrderNewEvent createOrderNewEvent(CharSequence symbol, CharSequence orderId)
    {
        OrderNewEvent createdEvent = orderNewEventManager.getNew();
        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);
        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);
        return createdEvent;
    }
    public OrderPendingNewEvent createOrderPendingNewEvent(CharSequence symbol, CharSequence orderId)
    {
        OrderPendingNewEvent createdEvent = orderPendingNewEventManager.getNew();

        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);
        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);
        return createdEvent;
    }
    /**
     * Replace events also take the original order id. The replace branch of returnEventToPool
     * releases it through its hasOriginalOrderId check.
     */
    public OrderReplaceEvent createOrderReplaceEvent(CharSequence symbol, CharSequence originalOrderId, CharSequence orderId )
    {
        OrderReplaceEvent createdEvent = orderReplacedEventManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);

        createdEvent.setOriginalOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOriginalOrderId(), originalOrderId);

        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }
    /**
     * Same fields and argument order as createOrderReplaceEvent, taken from the pending replace
     * pool.
     */
    public OrderPendingReplaceEvent createPendingReplaceEvent(CharSequence symbol,  CharSequence originalOrderId,  CharSequence orderId )
    {
        OrderPendingReplaceEvent createdEvent = orderPendingReplaceEventManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);

        createdEvent.setOriginalOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOriginalOrderId(), originalOrderId);

        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }
    /**
     * Cancel, pending cancel and status events get only symbol and order id here. Request id,
     * reason or original order id stay unset until the caller fills them.
     */
    public OrderCancelEvent createOrderCancelledEvent(CharSequence symbol,  CharSequence orderId)
    {
        OrderCancelEvent createdEvent = orderCancelledEventManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);
        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }
    public OrderPendingCancelEvent createPendingCancelEvent(CharSequence symbol,  CharSequence orderId)
    {
        OrderPendingCancelEvent createdEvent = orderPendingCancelEventManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);
        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }
    public OrderStatusEvent createOrderStatusEvent(CharSequence symbol,  CharSequence orderId)
    {
        OrderStatusEvent createdEvent = orderStatusEventManager.getNew();

        createdEvent.setOrderId(createBinaryAsciiString());
        BinaryArrayUtils.assign((BinaryAsciiString) createdEvent.getOrderId(), orderId);
        createdEvent.setSymbol(createStringBuilder());
        ((StringBuilder) createdEvent.getSymbol()).append(symbol);

        return createdEvent;
    }

    /**
     * Gives dst its own pooled list with one pooled attribute per source attribute. Nothing
     * happens when src has no attributes, and dst keeps whatever list it had. Example: a source
     * with two attributes takes one list and two attributes from the pools, and each value is
     * written into a holder owned by its new attribute.
     */
    public void copyAttributes(TradeApiMessageInterface dst, TradeApiMessageInfo src) {

        if (src.hasAttributes()) {

            // The new list is set first because the loop appends through dst.getAttributes().
            dst.setAttributes(createAttributesList());
            for (int i = 0; i < src.getAttributes().size(); i++) {

                CustomAttribute attribute = createStringAttribute();

                // The source key object is passed to setKey as it is, with no holder from this
                // factory. Only the value is written into a pooled holder.
                attribute.setKey(src.getAttributes().get(i).getKey());

                // hasValue is asked of the new pooled attribute, not of the source. A reused
                // attribute may still hold a value holder from its last use, and that holder is
                // refilled in place instead of taking a new one. For example, a leftover
                // MutableString is assigned the source value.
                if (attribute.hasValue()) {
                    if (attribute.getValue() instanceof StringBuilder) {
                        ((StringBuilder) attribute.getValue()).setLength(0);
                        ((StringBuilder) attribute.getValue()).append(src.getAttributes().get(i).getValue());
                    } else if (attribute.getValue() instanceof MutableString) {
                        ((MutableString) attribute.getValue()).assign(src.getAttributes().get(i).getValue());
                    } else if (attribute.getValue() instanceof BinaryAsciiString) {
                        // A leftover BinaryAsciiString is reused only for ASCII values. For a
                        // value with any non-ASCII character, that holder goes back to its pool
                        // and a new StringBuilder takes the value.
                        if (CharSequenceUtils.isAscii(src.getAttributes().get(i).getValue())) {
                            ((BinaryAsciiString) attribute.getValue()).assign(src.getAttributes().get(i).getValue());
                        } else {
                            returnStringToPool(attribute.getValue());
                            attribute.setValue(createStringBuilder().append(src.getAttributes().get(i).getValue()));
                        }
                    } else {
                        // A leftover value of any other class stops the copy with this exception
                        // midway; attributes already added stay in dst's list.
                        throw new IllegalArgumentException("Unknown string type in attribute");
                    }
                }
                else
                {
                    // With no leftover holder, a new StringBuilder is taken and filled by append.
                    attribute.setValue(createStringBuilder().append(src.getAttributes().get(i).getValue()));
                }

                dst.getAttributes().add(attribute);
            }
        }
    }

    /**
     * Gives dst a fresh pooled holder for each common field src carries, before copyFrom runs, and
     * leaves absent fields alone. Symbol, account, trader id, clearing account, parent order id,
     * trader group, user data and correlation order id get a StringBuilder; order, event and
     * external order ids get a BinaryAsciiString. Example: a src with only symbol and order id
     * takes one StringBuilder and one BinaryAsciiString. returnCommonFields walks the same eleven
     * fields, so any field added here needs a matching release there.
     */
    private void allocateNewFields(OrderEventInterface dst, OrderEventInfo src)
    {
        if (src.hasSymbol())
            dst.setSymbol(createStringBuilder());

        if (src.hasOrderId())
            dst.setOrderId(createBinaryAsciiString());

        if (src.hasEventId())
            dst.setEventId(createBinaryAsciiString());

        if (src.hasExternalOrderId())
            dst.setExternalOrderId(createBinaryAsciiString());

        if (src.hasAccount())
            dst.setAccount(createStringBuilder());

        if (src.hasTraderId())
            dst.setTraderId(createStringBuilder());

        if (src.hasClearingAccount())
            dst.setClearingAccount(createStringBuilder());

        if (src.hasParentOrderId())
            dst.setParentOrderId(createStringBuilder());

        if (src.hasTraderGroup())
            dst.setTraderGroup(createStringBuilder());

        if (src.hasUserData())
            dst.setUserData(createStringBuilder());

        if (src.hasCorrelationOrderId())
            dst.setCorrelationOrderId(createStringBuilder());
    }

    /**
     * Picks a typed clone overload by testing src against each event interface in turn, so the
     * first match wins and decides which pool the copy comes from. A src matching none of them
     * falls back to its own clone, which takes nothing from this factory's pools.
     */
    public OrderEventInfo clone(OrderEventInfo src)
    {
        if (src instanceof OrderTradeReportEventInfo)
            return clone((OrderTradeReportEventInfo)src);
        else if (src instanceof OrderCancelRejectEventInfo)
            return clone((OrderCancelRejectEventInfo)src);
        else if (src instanceof OrderReplaceRejectEventInfo)
            return clone((OrderReplaceRejectEventInfo)src);
        else if (src instanceof OrderRejectEventInfo)
            return clone((OrderRejectEventInfo)src);
        else if (src instanceof OrderNewEventInfo)
            return clone((OrderNewEventInfo)src);
        else if (src instanceof OrderCancelEventInfo)
            return clone((OrderCancelEventInfo)src);
        else if (src instanceof OrderReplaceEventInfo)
            return clone((OrderReplaceEventInfo)src);
        else if (src instanceof OrderStatusEventInfo)
            return clone((OrderStatusEventInfo) src);
        else if (src instanceof OrderPendingNewEventInfo)
            return clone((OrderPendingNewEventInfo)src);
        else if (src instanceof OrderPendingCancelEventInfo)
            return clone((OrderPendingCancelEventInfo)src);
        else if (src instanceof OrderPendingReplaceEventInfo)
            return clone((OrderPendingReplaceEventInfo)src);
        else if (src instanceof OrderTradeCorrectEventInfo)
            return clone((OrderTradeCorrectEventInfo)src);
        else if (src instanceof OrderTradeCancelEventInfo)
            return clone((OrderTradeCancelEventInfo)src);
        else if (src instanceof OrderRestateEventInfo)
            return clone((OrderRestateEventInfo)src);
        else
            return src.clone();
    }

    /**
     * Each typed clone takes three steps: take an event from its pool, copy fields into freshly
     * allocated holders, then copy attributes. copyAttributes runs after copyFrom, so when src has
     * attributes the list it sets is the last one set on dst.
     */
    public OrderTradeReportEventInterface clone(OrderTradeReportEventInfo src)
    {
        OrderTradeReportEvent dst = orderTradeReportEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Holders for type-specific fields are allocated after the common ones and before copyFrom.
     * Here the counterparty order id gets a BinaryAsciiString, which only the trade report branch
     * of returnEventToPool releases.
     */
    private void copy(OrderTradeReportEventInfo src, OrderTradeReportEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasCounterPartyOrderId())
            dst.setCounterPartyOrderId(createBinaryAsciiString());

        dst.copyFrom(src);
    }
    public OrderStatusEventInterface clone(OrderStatusEventInfo src)
    {
        OrderStatusEvent dst = orderStatusEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Adds an original order id holder, which the status branch of returnEventToPool releases.
     */
    private void copy(OrderStatusEventInfo src, OrderStatusEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasOriginalOrderId())
            dst.setOriginalOrderId(createBinaryAsciiString());

        dst.copyFrom(src);
    }
    public OrderCancelRejectEventInterface clone(OrderCancelRejectEventInfo src)
    {
        OrderCancelRejectEvent dst = orderCancelRejectEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Cancel reject adds a request id in a BinaryAsciiString and a reason in a StringBuilder, the
     * two extra fields its return branch releases.
     */
    private void copy(OrderCancelRejectEventInfo src, OrderCancelRejectEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasRequestId())
            dst.setRequestId(createBinaryAsciiString());

        if (src.hasReason())
            dst.setReason(createStringBuilder());

        dst.copyFrom(src);
    }
    public OrderPendingCancelEventInterface clone(OrderPendingCancelEventInfo src)
    {
        OrderPendingCancelEvent dst = orderPendingCancelEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Same two extra holders as cancel reject, released by the pending cancel branch.
     */
    private void copy(OrderPendingCancelEventInfo src, OrderPendingCancelEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasRequestId())
            dst.setRequestId(createBinaryAsciiString());

        if (src.hasReason())
            dst.setReason(createStringBuilder());

        dst.copyFrom(src);
    }
    public OrderReplaceRejectEventInterface clone(OrderReplaceRejectEventInfo src)
    {
        OrderReplaceRejectEvent dst = orderReplaceRejectManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Replace reject adds a reason in a StringBuilder and an original order id in a
     * BinaryAsciiString.
     */
    private void copy(OrderReplaceRejectEventInfo src, OrderReplaceRejectEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasReason())
            dst.setReason(createStringBuilder());

        if (src.hasOriginalOrderId())
            dst.setOriginalOrderId(createBinaryAsciiString());

        dst.copyFrom(src);
    }
    public OrderPendingReplaceEventInterface clone(OrderPendingReplaceEventInfo src)
    {
        OrderPendingReplaceEvent dst = orderPendingReplaceEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Adds only the original order id holder.
     */
    private void copy(OrderPendingReplaceEventInfo src, OrderPendingReplaceEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasOriginalOrderId())
            dst.setOriginalOrderId(createBinaryAsciiString());

        dst.copyFrom(src);
    }
    public OrderRejectEventInterface clone(OrderRejectEventInfo src)
    {
        OrderRejectEvent dst = orderRejectedEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Reject adds only a reason holder.
     */
    private void copy(OrderRejectEventInfo src, OrderRejectEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasReason())
            dst.setReason(createStringBuilder());

        dst.copyFrom(src);
    }
    public OrderPendingNewEventInterface clone(OrderPendingNewEventInfo src)
    {
        OrderPendingNewEvent dst = orderPendingNewEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Pending new has no fields beyond the common ones, so only allocateNewFields runs before
     * copyFrom.
     */
    private void copy(OrderPendingNewEventInfo src, OrderPendingNewEventInterface dst)
    {
        allocateNewFields(dst, src);

        dst.copyFrom(src);
    }
    public OrderNewEventInterface clone(OrderNewEventInfo src)
    {
        OrderNewEvent dst = orderNewEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    private void copy(OrderNewEventInfo src, OrderNewEventInterface dst)
    {
        allocateNewFields(dst, src);

        dst.copyFrom(src);
    }
    public OrderCancelEventInterface clone(OrderCancelEventInfo src)
    {
        OrderCancelEvent dst = orderCancelledEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Cancel adds a request id and a reason, matching the cancel branch of returnEventToPool.
     */
    private void copy(OrderCancelEventInfo src, OrderCancelEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasRequestId())
            dst.setRequestId(createBinaryAsciiString());

        if (src.hasReason())
            dst.setReason(createStringBuilder());

        dst.copyFrom(src);
    }
    public OrderReplaceEventInterface clone(OrderReplaceEventInfo src)
    {
        OrderReplaceEvent dst = orderReplacedEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Adds only the original order id holder.
     */
    private void copy(OrderReplaceEventInfo src, OrderReplaceEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasOriginalOrderId())
            dst.setOriginalOrderId(createBinaryAsciiString());

        dst.copyFrom(src);
    }
    public OrderTradeCorrectEventInterface clone(OrderTradeCorrectEventInfo src)
    {
        OrderTradeCorrectEvent dst = orderTradeCorrectEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Trade correct adds a reference event id in a BinaryAsciiString, released by its own return
     * branch.
     */
    private void copy(OrderTradeCorrectEventInfo src, OrderTradeCorrectEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasReferenceEventId())
            dst.setReferenceEventId(createBinaryAsciiString());

        dst.copyFrom(src);
    }
    public OrderTradeCancelEventInterface clone(OrderTradeCancelEventInfo src)
    {
        OrderTradeCancelEvent dst = orderTradeCancelEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Trade cancel adds the same reference event id holder as trade correct.
     */
    private void copy(OrderTradeCancelEventInfo src, OrderTradeCancelEventInterface dst)
    {
        allocateNewFields(dst, src);

        if (src.hasReferenceEventId())
            dst.setReferenceEventId(createBinaryAsciiString());

        dst.copyFrom(src);
    }
    public OrderRestateEventInterface clone(OrderRestateEventInfo src)
    {
        OrderRestateEvent dst = orderRestateEventManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Restate, like new and pending new, carries only the common fields.
     */
    private void copy(OrderRestateEventInfo src, OrderRestateEventInterface dst)
    {
        allocateNewFields(dst, src);

        dst.copyFrom(src);
    }


    /**
     * Releases an event: common fields, then attributes, then the holders particular to its class,
     * then nullify, then delete into that class's pool. The branches test concrete event classes,
     * not the Info interfaces used by clone, so null or an object of any other class ends in the
     * IllegalArgumentException at the end.
     */
    public void returnEventToPool(OrderEventInfo eventToReturn)
    {
        if (eventToReturn instanceof OrderCancelEvent) {
            // Holders are read through the event's getters, so every one is released before
            // nullify is called on the event.
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderCancelEvent returnEvent = (OrderCancelEvent)eventToReturn;

            if (returnEvent.hasRequestId())
                returnStringToPool(returnEvent.getRequestId());

            if (returnEvent.hasReason())
                returnStringToPool(returnEvent.getReason());

            returnEvent.nullify();

            // The event goes back to the same pool that createOrderCancelledEvent and the cancel
            // clone take from.
            orderCancelledEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderReplaceEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderReplaceEvent returnEvent = (OrderReplaceEvent)eventToReturn;

            if (returnEvent.hasOriginalOrderId())
                returnStringToPool(returnEvent.getOriginalOrderId());

            returnEvent.nullify();

            orderReplacedEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderNewEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            // New events carry no fields beyond the common ones and attributes, so nothing else is
            // released.
            OrderNewEvent returnEvent = (OrderNewEvent)eventToReturn;
            returnEvent.nullify();

            orderNewEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderRejectEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderRejectEvent returnEvent = (OrderRejectEvent)eventToReturn;

            if (returnEvent.hasReason())
                returnStringToPool(returnEvent.getReason());

            returnEvent.nullify();

            orderRejectedEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderReplaceRejectEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderReplaceRejectEvent returnEvent = (OrderReplaceRejectEvent)eventToReturn;

            if (returnEvent.hasOriginalOrderId())
                returnStringToPool(returnEvent.getOriginalOrderId());

            if (returnEvent.hasReason())
                returnStringToPool(returnEvent.getReason());

            returnEvent.nullify();

            orderReplaceRejectManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderCancelRejectEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderCancelRejectEvent returnEvent = (OrderCancelRejectEvent)eventToReturn;

            if (returnEvent.hasRequestId())
                returnStringToPool(returnEvent.getRequestId());

            if (returnEvent.hasReason())
                returnStringToPool(returnEvent.getReason());

            returnEvent.nullify();

            orderCancelRejectEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderTradeReportEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderTradeReportEvent returnEvent = (OrderTradeReportEvent)eventToReturn;

            // The counterparty order id is allocated only by the trade report copy, so only this
            // branch releases it.
            if (returnEvent.hasCounterPartyOrderId())
                returnStringToPool(returnEvent.getCounterPartyOrderId());

            returnEvent.nullify();

            orderTradeReportEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderStatusEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderStatusEvent returnEvent = (OrderStatusEvent)eventToReturn;

            if (returnEvent.hasOriginalOrderId())
                returnStringToPool(returnEvent.getOriginalOrderId());

            returnEvent.nullify();
            orderStatusEventManager.delete(returnEvent);

        }
        else if (eventToReturn instanceof OrderPendingNewEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderPendingNewEvent returnEvent = (OrderPendingNewEvent)eventToReturn;
            // Pending new has no extra fields to release before nullify.
            returnEvent.nullify();
            orderPendingNewEventManager.delete(returnEvent);

        }
        else if (eventToReturn instanceof OrderPendingReplaceEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderPendingReplaceEvent returnEvent = (OrderPendingReplaceEvent)eventToReturn;

            if (returnEvent.hasOriginalOrderId())
                returnStringToPool(returnEvent.getOriginalOrderId());

            returnEvent.nullify();

            orderPendingReplaceEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderPendingCancelEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderPendingCancelEvent returnEvent = (OrderPendingCancelEvent)eventToReturn;

            if (returnEvent.hasRequestId())
                returnStringToPool(returnEvent.getRequestId());

            if (returnEvent.hasReason())
                returnStringToPool(returnEvent.getReason());

            returnEvent.nullify();

            orderPendingCancelEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderTradeCorrectEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderTradeCorrectEvent returnEvent = (OrderTradeCorrectEvent)eventToReturn;

            // The reference event id is released only in the trade correct and trade cancel
            // branches, the two that allocate it.
            if (returnEvent.hasReferenceEventId())
                returnStringToPool(returnEvent.getReferenceEventId());

            returnEvent.nullify();

            orderTradeCorrectEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderTradeCancelEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderTradeCancelEvent returnEvent = (OrderTradeCancelEvent)eventToReturn;

            if (returnEvent.hasReferenceEventId())
                returnStringToPool(returnEvent.getReferenceEventId());

            returnEvent.nullify();

            orderTradeCancelEventManager.delete(returnEvent);
        }
        else if (eventToReturn instanceof OrderRestateEvent) {
            returnCommonFields(eventToReturn);
            returnAttributes(eventToReturn);

            OrderRestateEvent returnEvent = (OrderRestateEvent)eventToReturn;
            // Restate has no extra fields, like new and pending new.
            returnEvent.nullify();

            orderRestateEventManager.delete(returnEvent);
        }

        else
            throw new IllegalArgumentException("Returning unknown event to pool");
    }

    /**
     * Each attribute goes back to the attribute pool with its value holder still attached;
     * copyAttributes refills that holder when the attribute is next handed out. The list is
     * cleared before it is pooled, so createAttributesList usually finds it empty. The casts
     * expect the list and its entries to come from this factory.
     */
    private void returnAttributes(OrderEventInfo eventInfo) {
        if (eventInfo.hasAttributes()) {
            for (int i = 0; i < eventInfo.getAttributes().size(); i++) {
                returnAttributeToPool((CustomAttribute)eventInfo.getAttributes().get(i));
            }

            ((ObjectArrayList<CustomAttributeInfo>) eventInfo.getAttributes()).clear();

            returnAttributesListToPool((ObjectArrayList<CustomAttributeInfo>) eventInfo.getAttributes());
        }
    }

    /**
     * Mirrors allocateNewFields field by field. Each present field goes through
     * returnStringToPool, which picks the pool by the holder's class. Example: an event from
     * createOrderNewEvent with nothing added has only symbol and order id, so one StringBuilder
     * and one BinaryAsciiString go back.
     */
    private void returnCommonFields(OrderEventInfo eventToReturn) {
        if (eventToReturn.hasSymbol()) {
            returnStringToPool(eventToReturn.getSymbol());
        }

        if (eventToReturn.hasOrderId())
            returnStringToPool(eventToReturn.getOrderId());

        if (eventToReturn.hasEventId())
            returnStringToPool(eventToReturn.getEventId());

        if (eventToReturn.hasExternalOrderId())
            returnStringToPool(eventToReturn.getExternalOrderId());

        if (eventToReturn.hasAccount())
            returnStringToPool(eventToReturn.getAccount());

        if (eventToReturn.hasTraderId())
            returnStringToPool(eventToReturn.getTraderId());

        if (eventToReturn.hasClearingAccount())
            returnStringToPool(eventToReturn.getClearingAccount());

        if (eventToReturn.hasParentOrderId())
            returnStringToPool(eventToReturn.getParentOrderId());

        if (eventToReturn.hasTraderGroup())
            returnStringToPool(eventToReturn.getTraderGroup());

        if (eventToReturn.hasUserData())
            returnStringToPool(eventToReturn.getUserData());

        if (eventToReturn.hasCorrelationOrderId())
            returnStringToPool(eventToReturn.getCorrelationOrderId());
    }
}
