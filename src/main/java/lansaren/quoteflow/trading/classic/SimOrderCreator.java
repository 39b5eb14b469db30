/*
 * Supplies the SimOrder pool with fresh instances and with arrays of a requested length.
 */
package lansaren.quoteflow.trading.classic;

import rtmath.containers.interfaces.MemoryManager;

public class SimOrderCreator implements MemoryManager.Creator<SimOrder> {

	@Override
	public SimOrder create() {
		return new SimOrder();
	}

	/**
	 * Returns an array of nulls, not filled with orders.
	 */
	@Override
	public SimOrder[] create(int length) {
		return new SimOrder[length];
	}
}
