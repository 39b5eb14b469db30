/*
 * Turns each long/object pair it receives into an order-expiry callback on the simulator.
 */
package lansaren.quoteflow.trading.classic;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

class GTDConsumer implements Consumer<LongObjPair> {

	private ClassicSimulator simulator;

	GTDConsumer(ClassicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public void accept(LongObjPair pair) {
		// The pair's object must be a SimOrder, or the cast fails.
		simulator.onOrderExpired((SimOrder) pair.getSecond());
	}
}
