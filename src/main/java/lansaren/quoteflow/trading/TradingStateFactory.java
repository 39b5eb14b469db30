/*
 * Makes and recycles Position and Order state objects, together with their string fields and
 * custom attribute lists, all drawn from pools. createPosition, createOrder and clone take objects
 * from the pools, give each present field a fresh pooled string holder and copy data into it;
 * copyAttributes deep-copies attribute lists the same way. returnStateToPool undoes this: it
 * returns each string by its runtime type, then the attributes and their list, and finally the
 * state object itself. Objects taken here are meant to come back through returnStateToPool so that
 * their nested strings and attributes return to the right pools.
 */
package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal;

import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.common.ApiMessageInfo;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.tradestate.Order;
import lansaren.timebase.api.messages.tradestate.OrderInfo;
import lansaren.timebase.api.messages.tradestate.OrderInterface;
import lansaren.timebase.api.messages.tradestate.Position;
import lansaren.timebase.api.messages.tradestate.PositionInfo;
import lansaren.timebase.api.messages.tradestate.PositionInterface;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.MutableString;
import rtmath.containers.interfaces.MemoryManager;

public class TradingStateFactory {

    /**
     * Recycled Position objects; cleared with nullify before they go back.
     */
    private APMemoryManager<Position> positionMemoryManager = new APMemoryManager<>(Position.class);

    private APMemoryManager<Order> orderMemoryManager = new APMemoryManager<Order>(Order.class);

    /**
     * Separate pools per string type, because returnStringToPool sends a string back to the pool
     * matching its runtime class.
     */
    private APMemoryManager<BinaryAsciiString>                  binaryAsciiStringManager = new APMemoryManager<>(BinaryAsciiString.class);
    private APMemoryManager<StringBuilder>                      stringBuilderManager = new APMemoryManager<>(StringBuilder.class);
    private APMemoryManager<MutableString>                      mutableStringManager = new APMemoryManager<>(MutableString.class);
    private APMemoryManager<CustomAttribute>                     stringAttributeManager = new APMemoryManager<>(CustomAttribute.class);

    /**
     * A Creator is needed because the generic list type has no class literal; create(size) returns
     * a raw array.
     */
    private APMemoryManager<ObjectArrayList<CustomAttributeInfo>>
        attributeListManager =
        new APMemoryManager<>(new MemoryManager.Creator<ObjectArrayList<CustomAttributeInfo>>() {
            @Override
            public ObjectArrayList<CustomAttributeInfo> create() {
                return new ObjectArrayList<>();
            }

            @Override
            public ObjectArrayList<CustomAttributeInfo>[] create(int size) {
                return new ObjectArrayList[size];
            }
        });

    /**
     * A recycled list may still hold attributes, since returnAttributesListToPool does not empty
     * it. Each leftover entry goes back to the attribute pool before the clear, so none of them is
     * lost.
     */
    public ObjectArrayList<CustomAttributeInfo> createAttributesList() {
        ObjectArrayList<CustomAttributeInfo> attributeList = attributeListManager.getNew();

        for (int i = 0; i < attributeList.size(); i++) {
            returnAttributeToPool((CustomAttribute) attributeList.get(i));
        }

        attributeList.clear();
        return attributeList;
    }

    /**
     * Pooled strings may carry old content, so each create method empties the string before
     * handing it out.
     */
    public BinaryAsciiString createBinaryAsciiString() {
        BinaryAsciiString newObject = binaryAsciiStringManager.getNew();
        newObject.clear();
        return newObject;
    }

    public StringBuilder createStringBuilder() {
        StringBuilder newObject = stringBuilderManager.getNew();
        newObject.setLength(0);
        return newObject;
    }

    public MutableString createMutableString() {
        MutableString newObject = mutableStringManager.getNew();
        newObject.clear();
        return newObject;
    }

    public void returnStringBuilderToPool(StringBuilder string) {
        stringBuilderManager.delete(string);
    }

    public void returnBinaryAsciiStringToPool(BinaryAsciiString binaryAsciiString) {
        binaryAsciiStringManager.delete(binaryAsciiString);
    }

    public void returnMutableStringToPool(MutableString mutableString) {
        mutableStringManager.delete(mutableString);
    }

    /**
     * Dispatches on the runtime class; a CharSequence of any other type, such as String, is
     * ignored and not pooled.
     */
    private void returnStringToPool(CharSequence string) {
        if (string instanceof StringBuilder)
            returnStringBuilderToPool((StringBuilder) string);
        else if (string instanceof  BinaryAsciiString)
            returnBinaryAsciiStringToPool((BinaryAsciiString) string);
        else if (string instanceof MutableString)
            returnMutableStringToPool((MutableString) string);
    }

    /**
     * The list is pooled as is; its attributes are dealt with only when createAttributesList
     * reuses it.
     */
    public void returnAttributesListToPool(ObjectArrayList<CustomAttributeInfo> list) {
        attributeListManager.delete(list);
    }

    /**
     * Returns a pooled attribute as is; its key and value may remain from an earlier use.
     */
    public CustomAttribute createStringAttribute() {
        return stringAttributeManager.getNew();
    }

    public void returnAttributeToPool(CustomAttribute attribute) {
        stringAttributeManager.delete(attribute);
    }

    public PositionInterface createPosition(
        CharSequence symbol,
        CharSequence accountId,
        @Decimal long size
    ) {
        // Symbol and account are copied into pooled StringBuilders, so the position does not hold
        // the caller's sequences.
        PositionInterface position = positionMemoryManager.getNew();
        position.setSymbol(createStringBuilder());
        ((StringBuilder) position.getSymbol()).append(symbol);
        position.setAccount(createStringBuilder());
        ((StringBuilder) position.getAccount()).append(accountId);
        position.setSize(size);
        return position;
    }

    /**
     * The symbol goes into a pooled StringBuilder and the order id into a pooled
     * BinaryAsciiString; attributes are not set here.
     */
    public OrderInterface createOrder(
        CharSequence orderId,
        CharSequence symbol,
        @Decimal long size,
        Side side,
        TimeInForce timeInForce
    ) {

        OrderInterface order = orderMemoryManager.getNew();
        order.setSymbol(createStringBuilder());
        ((StringBuilder) order.getSymbol()).append(symbol);
        order.setOrderId(createBinaryAsciiString());
        // Copies the caller's id into the pooled holder, so the order does not keep the caller's
        // sequence.
        BinaryArrayUtils.assign((BinaryAsciiString) order.getOrderId(), orderId);
        order.setQuantity(size);
        order.setSide(side);
        order.setTimeInForce(timeInForce);
        return order;
    }

    /**
     * Does nothing when the source has no attributes. Otherwise it gives dst a fresh list holding
     * one pooled attribute per source entry.
     */
    public void copyAttributes(OrderInterface dst, OrderInfo src) {
        if (src.hasAttributes()) {
            dst.setAttributes(createAttributesList());

            for (int i = 0; i < src.getAttributes().size(); i++) {
                // An attribute from the pool may still hold a value string, which copyToAttribute
                // reuses in place.
                CustomAttribute attribute = stringAttributeManager.getNew();
                copyToAttribute(attribute, src.getAttributes().get(i));
                dst.getAttributes().add(attribute);
            }
        }
    }

    /**
     * Reuses the destination's existing value holder when it can. A StringBuilder is reset and
     * then appended to, and a MutableString is assigned. A BinaryAsciiString is kept only for
     * ASCII input, so a value such as "é" makes it go back to its pool and be replaced by a pooled
     * StringBuilder. When there is no value yet, a new pooled StringBuilder is created.
     */
    private void copyToAttribute(CustomAttribute dst, CustomAttributeInfo src) {
        dst.setKey(src.getKey());

        if (dst.hasValue()) {
            if (dst.getValue() instanceof StringBuilder) {
                ((StringBuilder)dst.getValue()).setLength(0);
                ((StringBuilder)dst.getValue()).append(src.getValue());
            } else if (dst.getValue() instanceof MutableString) {
                ((MutableString)dst.getValue()).assign(src.getValue());
            } else if (dst.getValue() instanceof BinaryAsciiString) {
                if (CharSequenceUtils.isAscii(src.getValue()))
                    ((BinaryAsciiString)dst.getValue()).assign(src.getValue());
                else {
                    returnStringToPool(dst.getValue());
                    dst.setValue(createStringBuilder().append(src.getValue()));
                }
            } else {
                // Only the three pooled string types can be reused; any other holder type fails
                // here.
                throw new IllegalArgumentException("Unknown string type in attribute");
            }
        } else
            dst.setValue(createStringBuilder().append(src.getValue()));
    }

    /**
     * Same as the order overload: nothing happens without source attributes, and each entry is
     * copied into a fresh pooled attribute.
     */
    public void copyAttributes(PositionInterface dst, PositionInfo src) {
        if (src.hasAttributes()) {
            dst.setAttributes(createAttributesList());

            for (int i = 0; i < src.getAttributes().size(); i++) {
                CustomAttribute attribute = stringAttributeManager.getNew();
                copyToAttribute(attribute, src.getAttributes().get(i));
                dst.getAttributes().add(attribute);
            }
        }
    }

    /**
     * Takes a pooled position, gives it its own string holders and data, then copies its
     * attributes.
     */
    public PositionInterface clone(PositionInfo src) {
        PositionInterface dst = positionMemoryManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * Same sequence as the position clone: take from the pool, copy fields, then copy attributes.
     */
    public OrderInterface clone(OrderInfo src) {
        OrderInterface dst = orderMemoryManager.getNew();
        copy(src, dst);
        copyAttributes(dst, src);
        return dst;
    }

    /**
     * The pooled holders are set on dst before copyFrom runs; they are what returnStateToPool
     * later returns by type.
     */
    private void copy(OrderInfo src, OrderInterface dst) {
        allocateNewFields(dst, src);
        dst.copyFrom(src);
    }

    private void copy(PositionInfo src, PositionInterface dst) {
        allocateNewFields(dst, src);
        dst.copyFrom(src);
    }

    /**
     * Only fields present in the source get a holder. Names and ids such as order, quote and
     * partition ids use BinaryAsciiString, and the remaining text fields use StringBuilder.
     */
    private void allocateNewFields(OrderInterface dst, OrderInfo src) {
        if (src.hasSymbol())
            dst.setSymbol(createStringBuilder());

        if (src.hasPartitionId())
            dst.setPartitionId(createBinaryAsciiString());

        if (src.hasExternalOrderId())
            dst.setExternalOrderId(createBinaryAsciiString());

        if (src.hasOrderId())
            dst.setOrderId(createBinaryAsciiString());

        if (src.hasQuoteId())
            dst.setQuoteId(createBinaryAsciiString());

        if (src.hasAccount())
            dst.setAccount(createStringBuilder());

        if (src.hasClearingAccount())
            dst.setClearingAccount(createStringBuilder());

        if (src.hasModuleKey())
            dst.setModuleKey(createStringBuilder());

        if (src.hasParentOrderId())
            dst.setParentOrderId(createStringBuilder());

        if (src.hasPortfolioKey())
            dst.setPortfolioKey(createStringBuilder());

        if (src.hasReason())
            dst.setReason(createStringBuilder());

        if (src.hasTraderGroup())
            dst.setTraderGroup(createStringBuilder());

        if (src.hasTraderId())
            dst.setTraderId(createStringBuilder());

        if (src.hasUserData())
            dst.setUserData(createStringBuilder());

        if (src.hasCorrelationOrderId())
            dst.setCorrelationOrderId(createBinaryAsciiString());
    }

    /**
     * A position carries four string fields: symbol, position id, trader id and account.
     */
    private void allocateNewFields(PositionInterface dst, PositionInfo src) {
        if (src.hasSymbol())
            dst.setSymbol(createStringBuilder());

        if (src.hasPositionId())
            dst.setPositionId(createStringBuilder());

        if (src.hasTraderId())
            dst.setTraderId(createStringBuilder());

        if (src.hasAccount())
            dst.setAccount(createStringBuilder());
    }

    /**
     * Each attribute goes back to its pool. The list is cleared before it is pooled, so a later
     * createAttributesList finds it empty.
     */
    private void returnAttributes(Position position) {
        if (position.hasAttributes()) {
            for (int i = 0; i < position.getAttributes().size(); i++) {
                stringAttributeManager.delete((CustomAttribute) position.getAttributes().get(i));
            }

            position.getAttributes().clear();
            attributeListManager.delete(position.getAttributes());
        }
    }

    private void returnAttributes(Order order) {
        if (order.hasAttributes()) {
            for (int i = 0; i < order.getAttributes().size(); i++) {
                stringAttributeManager.delete((CustomAttribute) order.getAttributes().get(i));
            }

            order.getAttributes().clear();
            attributeListManager.delete(order.getAttributes());
        }
    }

    /**
     * Accepts only Position and Order; any other message type throws.
     */
    public void returnStateToPool(ApiMessageInfo messageInfo) {
        if (messageInfo instanceof Position) {
            Position position = (Position)messageInfo;
            if (position.hasSymbol())
                returnStringToPool(position.getSymbol());

            if (position.hasPositionId())
                returnStringToPool(position.getPositionId());

            if (position.hasTraderId())
                returnStringToPool(position.getTraderId());

            if (position.hasAccount())
                returnStringToPool(position.getAccount());

            // Attributes are returned after the string fields and before nullify.
            returnAttributes(position);

            // nullify must come after the has checks above, which read these fields to decide what
            // to return.
            position.nullify();
            positionMemoryManager.delete(position);

        } else if (messageInfo instanceof Order) {
            Order order = (Order)messageInfo;
            if (order.hasSymbol())
                returnStringToPool(order.getSymbol());

            if (order.hasPartitionId())
                returnStringToPool(order.getPartitionId());

            if (order.hasExternalOrderId())
                returnStringToPool(order.getExternalOrderId());

            if (order.hasOrderId())
                returnStringToPool(order.getOrderId());

            if (order.hasQuoteId())
                returnStringToPool(order.getQuoteId());

            if (order.hasAccount())
                returnStringToPool(order.getAccount());

            if (order.hasClearingAccount())
                returnStringToPool(order.getClearingAccount());

            if (order.hasModuleKey())
                returnStringToPool(order.getModuleKey());

            if (order.hasParentOrderId())
                returnStringToPool(order.getParentOrderId());

            if (order.hasPortfolioKey())
                returnStringToPool(order.getPortfolioKey());

            if (order.hasReason())
                returnStringToPool(order.getReason());

            if (order.hasTraderGroup())
                returnStringToPool(order.getTraderGroup());

            if (order.hasTraderId())
                returnStringToPool(order.getTraderId());

            if (order.hasUserData())
                returnStringToPool(order.getUserData());

            if (order.hasCorrelationOrderId())
                returnStringToPool(order.getCorrelationOrderId());

            returnAttributes(order);

            // Same order as the position branch: strings and attributes first, then nullify, then
            // back to the pool.
            order.nullify();
            orderMemoryManager.delete(order);

        } else {
            throw new IllegalArgumentException("Returning unknown state to pool");
        }
    }
}
