/*
 * Holds the object pools the classic simulator draws on, so that requests, events and SimOrder
 * instances can be reused instead of allocated per message. There is one APMemoryManager per
 * message type, grouped as requests, outgoing order events and simulated orders. The fields are
 * package-private and have no accessors, so code in the same package reads each pool directly.
 */
package lansaren.quoteflow.trading.classic;

import lansaren.timebase.api.messages.trade.OrderCancelEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRejectEvent;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderNewEvent;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRejectEvent;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderRestateEvent;
import lansaren.timebase.api.messages.trade.OrderTradeReportEvent;

import rtmath.containers.APMemoryManager;

/**
 Contains all the object pools used in ClassicSimulator.
 */

public class ClassicSimulatorPools {
	/**
	 * Request pools, keyed by class: the manager is built from the Class object of the pooled
	 * type.
	 */
	APMemoryManager<OrderCancelRequest> cancelRequestsPool = new APMemoryManager<>(OrderCancelRequest.class);
	APMemoryManager<OrderReplaceRequest> replaceRequestsPool = new APMemoryManager<>(OrderReplaceRequest.class);
	APMemoryManager<OrderNewRequest> newRequestsPool = new APMemoryManager<>(OrderNewRequest.class);

	/**
	 * Event pools, one per event type, each again built from its Class object.
	 */
	APMemoryManager<OrderCancelRejectEvent> cancelRejectEventsPool = new APMemoryManager<>(OrderCancelRejectEvent.class);
	APMemoryManager<OrderRejectEvent> rejectEventsPool = new APMemoryManager<>(OrderRejectEvent.class);
	APMemoryManager<OrderReplaceRejectEvent> replaceRejectEventsPool = new APMemoryManager<>(OrderReplaceRejectEvent.class);
	APMemoryManager<OrderNewEvent> newEventsPool = new APMemoryManager<>(OrderNewEvent.class);
	APMemoryManager<OrderCancelEvent> cancelEventsPool = new APMemoryManager<>(OrderCancelEvent.class);
	APMemoryManager<OrderTradeReportEvent> tradesPool = new APMemoryManager<>(OrderTradeReportEvent.class);
	APMemoryManager<OrderRestateEvent> restatesPool = new APMemoryManager<>(OrderRestateEvent.class);
	APMemoryManager<OrderReplaceEvent> replaceEventsPool = new APMemoryManager<>(OrderReplaceEvent.class);

	/**
	 * Unlike the others, this pool is built with SimOrderCreator, which supplies both single
	 * SimOrder instances and SimOrder arrays through its two create methods.
	 */
	APMemoryManager<SimOrder> ordersPool = new APMemoryManager<>(new SimOrderCreator());
}
