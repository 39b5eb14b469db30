/*
 * Adapts a consumer of long/object pairs so that each pair's object is handed to the simulator as
 * an order event; the long half is ignored.
 */
package lansaren.quoteflow.trading.classic;

import lansaren.timebase.api.messages.trade.OrderEventInterface;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

public class ConsumerForEventSending implements Consumer<LongObjPair> {

	private final ClassicSimulator simulator;

	public ConsumerForEventSending(ClassicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public void accept(LongObjPair orderEventPair) {
		// The second element must be an OrderEventInterface, or the cast throws
		// ClassCastException.
		simulator.sendEvent((OrderEventInterface) orderEventPair.getSecond());
	}
}
