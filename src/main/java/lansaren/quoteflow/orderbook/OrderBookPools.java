/*
 * Groups the reusable object pools that the order book draws from: header and entry update
 * messages, quote ids, quote containers, both quote types and price levels. Pools for order book
 * types are given a Creator that builds single instances and arrays, while message and id pools
 * are built from the class alone. The two count methods add up each manager's totals over the same
 * seven managers, so comparing them shows how many pooled objects are in use.
 */
package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.timebase.api.messages.universal.L2EntryUpdate;
import lansaren.timebase.api.messages.universal.L3EntryUpdate;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.interfaces.MemoryManager;

/**
 * Object pools used by the order book.
 **/
public class OrderBookPools
{
	/**
	 * Single shared snapshot header, kept outside any pool.
	 */
	ExtendedPackageHeader snapshotHeader;
	
	APMemoryManager<L3EntryUpdate> entryUpdateManager = new APMemoryManager<L3EntryUpdate>(L3EntryUpdate.class);
       
    APMemoryManager<L2EntryUpdate> l2DeleteManager = new APMemoryManager<L2EntryUpdate>(L2EntryUpdate.class);

   	APMemoryManager<BinaryAsciiString> quoteIdManager = new APMemoryManager<BinaryAsciiString>(BinaryAsciiString.class);
	
   	APMemoryManager<OrderBookQuoteContainer> containersManager = new APMemoryManager<OrderBookQuoteContainer>(new MemoryManager.Creator<OrderBookQuoteContainer>() {

		@Override
		public OrderBookQuoteContainer create() {
			return new OrderBookQuoteContainer();
		}
		@Override
		public OrderBookQuoteContainer[] create(int size) {
			return new OrderBookQuoteContainer[size];
		}
	});
   	
   	/**
   	 * Pool of public OrderBookQuote copies, the only pool exposed outside the package through
   	 * getQuoteManager.
   	 */
   	APMemoryManager<OrderBookQuote> _quoteManager = new APMemoryManager<OrderBookQuote>(new MemoryManager.Creator<OrderBookQuote>() {

		@Override
		public OrderBookQuote create() {
			return new OrderBookQuote();
		}
		@Override
		public OrderBookQuote[] create(int size) {
			return new OrderBookQuote[size];
		}
	});
   	
	/**
	 * Pool of OrderBookQuoteInternal, the type that price levels link to their list positions.
	 */
	APMemoryManager<OrderBookQuoteInternal> quoteManager = new APMemoryManager<OrderBookQuoteInternal>(new MemoryManager.Creator<OrderBookQuoteInternal>() {

		@Override
		public OrderBookQuoteInternal create() {
			return new OrderBookQuoteInternal();
		}
		@Override
		public OrderBookQuoteInternal[] create(int size) {
			return new OrderBookQuoteInternal[size];
		}
	});
	
	APMemoryManager<OrderBookLevelMutable> levelManager = new APMemoryManager<OrderBookLevelMutable>(new MemoryManager.Creator<OrderBookLevelMutable>() {

		@Override
		public OrderBookLevelMutable create() {
			return new OrderBookLevelMutable();
		}
		@Override
		public OrderBookLevelMutable[] create(int size) {
			return new OrderBookLevelMutable[size];
		}
	});

	public APMemoryManager<OrderBookQuote> getQuoteManager() {
		return _quoteManager;
	}


	/**
	 * Any new pool must be added here and in getNumberOfFreeAllocatedObjects, or the two figures
	 * stop matching.
	 */
	public long getTotalNumberOfAllocatedObjects() {
		return entryUpdateManager.getTotalObjectsCount() + l2DeleteManager.getTotalObjectsCount() + quoteIdManager.getTotalObjectsCount() + containersManager.getTotalObjectsCount() + quoteManager.getTotalObjectsCount()
		+ levelManager.getTotalObjectsCount() + _quoteManager.getTotalObjectsCount();
	}
	
	public long getNumberOfFreeAllocatedObjects() {
		return entryUpdateManager.getFreeObjectsCount() + l2DeleteManager.getFreeObjectsCount() + quoteIdManager.getFreeObjectsCount() + containersManager.getFreeObjectsCount() + quoteManager.getFreeObjectsCount()
		+ levelManager.getFreeObjectsCount() + _quoteManager.getFreeObjectsCount();
	}
}
