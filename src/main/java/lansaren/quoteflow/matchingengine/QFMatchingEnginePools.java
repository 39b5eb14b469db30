/*
 * Holds the pools and reusable scratch objects that matching engine code draws on instead of
 * allocating per message. There are pools of orders, custom attributes, strings and decimal pairs,
 * plus two package headers, string builders, a stop-limit request and several order id buffers.
 * The constructor fills customAttributes with one prebuilt attribute. The count methods report
 * only the order, attribute and string pools plus packageHeader.
 */
package lansaren.quoteflow.matchingengine;

import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;
import rtmath.containers.generated.DecimalLongDecimalLongPair;
import rtmath.containers.interfaces.MemoryManager;

public class QFMatchingEnginePools {
    APMemoryManager<MEOrder> ordersMemoryManager = new APMemoryManager<>(new MEOrderCreator());
    APMemoryManager<CustomAttribute> attributesMemoryManager = new APMemoryManager<>(CustomAttribute.class);
    APMemoryManager<BinaryAsciiString> binaryAsciiStringManager = new APMemoryManager<>(BinaryAsciiString.class);
    /**
     * Decimal pairs are made through an anonymous creator: one pair, or an array of the requested
     * length.
     */
    APMemoryManager<DecimalLongDecimalLongPair> decimalDecimalPairMemoryManager = new APMemoryManager<>(new MemoryManager.Creator<DecimalLongDecimalLongPair>() {
        @Override
        public DecimalLongDecimalLongPair create() {
            return new DecimalLongDecimalLongPair();
        }

        @Override
        public DecimalLongDecimalLongPair[] create(int size) {
            return new DecimalLongDecimalLongPair[size];
        }
    });
    /**
     * One instance of each scratch object is shared by everything holding this pools object, so
     * its contents last only until its next use.
     */
    ExtendedPackageHeader packageHeader = new ExtendedPackageHeader();
    ExtendedPackageHeader snapshotHeader = new ExtendedPackageHeader();
    MutableString logBuilder = new MutableString();
    MutableString tempMutableString = new MutableString();
    StringBuilder stringBuilderForRequests = new StringBuilder();
    OrderNewRequest stopLimitRequest = new OrderNewRequest();
    BinaryAsciiString originalOrderId = new BinaryAsciiString();
    BinaryAsciiString orderId = new BinaryAsciiString();
    BinaryAsciiString orderStatusRequestOrderId = new BinaryAsciiString();

    BinaryAsciiString tempOrderId = new BinaryAsciiString();

    /**
     * Key and value of the attribute built in the constructor; these are instance fields, so each
     * pools object holds its own.
     */
    private final int POST_ONLY_ATTRIBUTE_KEY = 18;

    private final CharSequence POST_ONLY_ATTRIBUTE_VALUE = "6";

    /**
     * customAttributes is declared below, but field initializers run before the constructor body
     * whatever their position, so the list already exists when add is called.
     */
    public QFMatchingEnginePools() {
        CustomAttribute postOnlyAttribute = new CustomAttribute();
        postOnlyAttribute.setKey(POST_ONLY_ATTRIBUTE_KEY);
        postOnlyAttribute.setValue(POST_ONLY_ATTRIBUTE_VALUE);
        customAttributes.add(postOnlyAttribute);
    }

    /**
     * The reference is final but the list stays mutable; after construction it holds the one
     * attribute added above.
     */
    final ObjectArrayList<CustomAttributeInfo> customAttributes = new ObjectArrayList<>();

    /**
     * Counts the same four sources as getNumberOfFreeAllocatedObjects, which keeps the two figures
     * comparable.
     */
    public long getTotalNumberOfAllocatedObjects(){
        return ordersMemoryManager.getTotalObjectsCount() +
                packageHeader.getTotalNumberOfAllocatedObjects() +
                attributesMemoryManager.getTotalObjectsCount() +
                binaryAsciiStringManager.getTotalObjectsCount();
    }

    public long getNumberOfFreeAllocatedObjects(){
        return ordersMemoryManager.getFreeObjectsCount() +
                packageHeader.getNumberOfFreeAllocatedObjects() +
                attributesMemoryManager.getFreeObjectsCount() +
                binaryAsciiStringManager.getFreeObjectsCount();
    }

}
