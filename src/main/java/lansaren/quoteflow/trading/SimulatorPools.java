/*
 * Pools the request, event, string and header objects a trading simulator reuses, and holds one
 * ready-made instance of each execution-report event type. The constructor gives each of those
 * events its own id, trader and reason holders, so callers can fill them in place rather than
 * allocating per message. getTotalNumberOfAllocatedObjects and getNumberOfFreeAllocatedObjects add
 * up the counters of the listed pools and nested factories. The two static comparators order book
 * quotes by price: asks lowest first, bids highest first.
 */
package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.OrderBookPools;
import lansaren.quoteflow.orderbook.OrderBookQuote;
import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.Comparator;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.MutableString;
import rtmath.containers.generated.ObjLongPair;
import rtmath.containers.interfaces.MemoryManager;

public class SimulatorPools {
    /**
     * Nested order book pools; their counts are added first into both totals below.
     */
    OrderBookPools              orderBookPools = new OrderBookPools();

    /**
     * Recycled inbound requests for cancel, replace and new orders, each pooled by its class.
     */
    APMemoryManager<OrderCancelRequest>            cancelRequestManager = new APMemoryManager<>(OrderCancelRequest.class);
    APMemoryManager<OrderReplaceRequest> cancelReplaceRequestManager = new APMemoryManager<>(OrderReplaceRequest.class);
    APMemoryManager<OrderNewRequest>           newOrderSingleManager = new APMemoryManager<>(OrderNewRequest.class);
    /**
     * Recycled ASCII strings; the shared events below hold their own instances instead of taking
     * these.
     */
    APMemoryManager<BinaryAsciiString>         binaryArrayManager = new APMemoryManager<>(BinaryAsciiString.class);
    /**
     * Uses an explicit Creator because a generic type such as ObjLongPair<BinaryAsciiString> has
     * no class literal to pass to the constructor.
     */
    APMemoryManager<ObjLongPair<BinaryAsciiString>>         objLongPairMemoryManager = new APMemoryManager<>(
        new MemoryManager.Creator<ObjLongPair<BinaryAsciiString>>() {
            @Override
            public ObjLongPair<BinaryAsciiString> create() {
                return new ObjLongPair<>();
            }

            @Override
            public ObjLongPair<BinaryAsciiString>[] create(int size) {
                // Java cannot create an array of a generic type, so a raw array is returned and
                // used unchecked.
                return new ObjLongPair[size];
            }
        }
    );
    /**
     * One pool per outbound event type, mirroring the single shared instances declared below.
     */
    APMemoryManager<OrderTradeReportEvent>        orderTradeReportEventManager = new APMemoryManager<>(OrderTradeReportEvent.class);
    APMemoryManager<OrderCancelRejectEvent>      orderCancelRejectEventManager = new APMemoryManager<>(OrderCancelRejectEvent.class);
    APMemoryManager<OrderReplaceRejectEvent> orderCancelReplaceRejectManager = new APMemoryManager<>(OrderReplaceRejectEvent.class);
    APMemoryManager<OrderRejectEvent>               orderRejectedEventManager = new APMemoryManager<>(OrderRejectEvent.class);
    APMemoryManager<OrderNewEvent>                        orderNewEventManager = new APMemoryManager<>(OrderNewEvent.class);
    APMemoryManager<OrderReplaceEvent>               orderReplacedEventManager = new APMemoryManager<>(OrderReplaceEvent.class);
    APMemoryManager<OrderCancelEvent>               orderCancelledEventManager = new APMemoryManager<>(OrderCancelEvent.class);

    /**
     * Its allocated and free counts are part of the totals below.
     */
    TradingRequestFactory requestFactory = new TradingRequestFactory();

    /**
     * Single reusable event instances; the constructor gives each its string holders before first
     * use.
     */
    OrderTradeReportEvent execution = new OrderTradeReportEvent();
    OrderCancelRejectEvent           cancelRejectEvent = new OrderCancelRejectEvent();
    OrderReplaceRejectEvent cancelReplaceRejectEvent = new OrderReplaceRejectEvent();
    OrderRejectEvent                orderRejectedEvent = new OrderRejectEvent();
    OrderNewEvent                         orderNewEvent = new OrderNewEvent();
    OrderReplaceEvent                orderReplacedEvent = new OrderReplaceEvent();
    OrderCancelEvent                orderCancelledEvent = new OrderCancelEvent();

    /**
     * Scratch header whose counts are included in both totals.
     */
    ExtendedPackageHeader tempHeader = new ExtendedPackageHeader();

    /**
     * Pool of custom attributes, counted in both totals alongside the message pools.
     */
    APMemoryManager<CustomAttribute>                     stringAttributeManager = new APMemoryManager<>(CustomAttribute.class);

    /**
     * Second header kept apart from tempHeader; it is counted in both totals as well.
     */
    ExtendedPackageHeader stopHeader = new ExtendedPackageHeader();
    /**
     * Its entries list is created once in the constructor so it can be reused.
     */
    PackageHeader headerForUpdate = new PackageHeader();

    /**
     * Filled once in the constructor with a single tag 18 attribute; final so the reference never
     * changes.
     */
    final ObjectArrayList<CustomAttributeInfo> customAttributes = new ObjectArrayList<>();
    /**
     * Plain list of trade report events, not backed by a pool.
     */
    ArrayList<OrderTradeReportEvent> executions = new ArrayList<>();


    /**
     * Attaches a fresh holder to each string field of the shared events, using BinaryAsciiString
     * for ids and MutableString for reasons.
     */
    public SimulatorPools() {
        orderCancelledEvent.setOrderId(new BinaryAsciiString());
        orderCancelledEvent.setRequestId(new BinaryAsciiString());
        orderCancelledEvent.setEventId(new BinaryAsciiString());
        orderCancelledEvent.setTraderId(new BinaryAsciiString());
        orderCancelledEvent.setReason(new MutableString());

        orderReplacedEvent.setOrderId(new BinaryAsciiString());
        orderReplacedEvent.setEventId(new BinaryAsciiString());
        orderReplacedEvent.setOriginalOrderId(new BinaryAsciiString());
        orderReplacedEvent.setTraderId(new BinaryAsciiString());

        orderNewEvent.setOrderId(new BinaryAsciiString());
        orderNewEvent.setEventId(new BinaryAsciiString());
        orderNewEvent.setTraderId(new BinaryAsciiString());

        orderRejectedEvent.setOrderId(new BinaryAsciiString());
        orderRejectedEvent.setReason(new MutableString());
        orderRejectedEvent.setEventId(new BinaryAsciiString());
        orderRejectedEvent.setTraderId(new BinaryAsciiString());

        execution.setOrderId(new BinaryAsciiString());
        execution.setEventId(new BinaryAsciiString());
        // A fresh list is needed before the block below can add to it through getAttributes.
        execution.setAttributes(new ObjectArrayList<>());
        execution.setTraderId(new BinaryAsciiString());

        {
            // Only the key is set here, so the value of this pre-added attribute is left to be
            // filled later.
            CustomAttribute attribute = new CustomAttribute();
            attribute.setKey(1115);
            execution.getAttributes().add(attribute);
        }

        cancelRejectEvent.setOrderId(new BinaryAsciiString());
        cancelRejectEvent.setReason(new MutableString());
        cancelRejectEvent.setEventId(new BinaryAsciiString());
        cancelRejectEvent.setRequestId(new BinaryAsciiString());
        cancelRejectEvent.setTraderId(new BinaryAsciiString());

        cancelReplaceRejectEvent.setOrderId(new BinaryAsciiString());
        cancelReplaceRejectEvent.setReason(new MutableString());
        cancelReplaceRejectEvent.setEventId(new BinaryAsciiString());
        cancelReplaceRejectEvent.setOriginalOrderId(new BinaryAsciiString());
        cancelReplaceRejectEvent.setTraderId(new BinaryAsciiString());

        // Without this list the header has no entries collection to add to.
        headerForUpdate.setEntries(new ObjectArrayList<>());

        {
            // FIX tag 18 (ExecInst)
            CustomAttribute postOnlyAttribute = new CustomAttribute();
            postOnlyAttribute.setKey(18);
            postOnlyAttribute.setValue("6");
            customAttributes.add(postOnlyAttribute);
        }
    }

    /**
     * Sums allocated counts across the pools and factories named here; objLongPairMemoryManager is
     * not among them.
     */
    public long getTotalNumberOfAllocatedObjects() {
        return orderBookPools.getTotalNumberOfAllocatedObjects() +
            cancelRequestManager.getTotalObjectsCount() +
            cancelReplaceRequestManager.getTotalObjectsCount() +
            newOrderSingleManager.getTotalObjectsCount() +
            binaryArrayManager.getTotalObjectsCount() +
            orderTradeReportEventManager.getTotalObjectsCount() +
            orderCancelRejectEventManager.getTotalObjectsCount() +
            orderCancelReplaceRejectManager.getTotalObjectsCount() +
            orderRejectedEventManager.getTotalObjectsCount() +
            orderNewEventManager.getTotalObjectsCount() +
            orderReplacedEventManager.getTotalObjectsCount() +
            orderCancelledEventManager.getTotalObjectsCount() +
            requestFactory.getTotalNumberOfAllocatedObjects() +
            tempHeader.getTotalNumberOfAllocatedObjects() +
            stopHeader.getTotalNumberOfAllocatedObjects() +
            stringAttributeManager.getTotalObjectsCount() ;
    }

    /**
     * Same pools and factories as the total above, so the difference between the two gives objects
     * currently in use.
     */
    public long getNumberOfFreeAllocatedObjects() {
        return orderBookPools.getNumberOfFreeAllocatedObjects() +
            cancelRequestManager.getFreeObjectsCount() +
            cancelReplaceRequestManager.getFreeObjectsCount() +
            newOrderSingleManager.getFreeObjectsCount() +
            binaryArrayManager.getFreeObjectsCount() +
            orderTradeReportEventManager.getFreeObjectsCount() +
            orderCancelRejectEventManager.getFreeObjectsCount() +
            orderCancelReplaceRejectManager.getFreeObjectsCount() +
            orderRejectedEventManager.getFreeObjectsCount() +
            orderNewEventManager.getFreeObjectsCount() +
            orderReplacedEventManager.getFreeObjectsCount() +
            orderCancelledEventManager.getFreeObjectsCount() +
            requestFactory.getNumberOfFreeAllocatedObjects() +
            tempHeader.getNumberOfFreeAllocatedObjects() +
            stopHeader.getNumberOfFreeAllocatedObjects() +
            stringAttributeManager.getFreeObjectsCount();
    }

    /**
     * Orders asks by ascending price: quotes at 101 and 100 sort as 100, 101, so the best ask
     * comes first.
     */
    static Comparator<OrderBookQuote> askComparer = new Comparator<OrderBookQuote>() {
        @Override
        public int compare(OrderBookQuote x, OrderBookQuote y) {
            if (Decimal64Utils.isLess(x.getPrice(), y.getPrice())) {
                return -1;
            } else if (Decimal64Utils.isGreater(x.getPrice(), y.getPrice())) {
                return 1;
            }

            // Equal prices compare as 0, leaving their relative order to the sorting algorithm.
            return 0;
        }
    };

    /**
     * The reverse of askComparer: bids at 100 and 101 sort as 101, 100, so the best bid comes
     * first.
     */
    static Comparator<OrderBookQuote> bidComparer = new Comparator<OrderBookQuote>() {
        @Override
        public int compare(OrderBookQuote x, OrderBookQuote y) {
            if (Decimal64Utils.isLess(x.getPrice(), y.getPrice())) {
                return 1;
            } else if (Decimal64Utils.isGreater(x.getPrice(), y.getPrice())) {
                return -1;
            }

            return 0;
        }
    };
}
