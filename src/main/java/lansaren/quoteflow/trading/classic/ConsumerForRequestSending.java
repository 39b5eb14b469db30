/*
 * Adapts a consumer of long/object pairs so that each pair's object is forwarded to the simulator
 * as a trade API request; the long half is ignored.
 */
package lansaren.quoteflow.trading.classic;

import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

public class ConsumerForRequestSending implements Consumer<LongObjPair> {

	private final ClassicSimulator simulator;

	public ConsumerForRequestSending(ClassicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public void accept(LongObjPair requestPair) {
		// The second element must be a TradeApiRequestInfo, or the cast fails; the flag passed
		// along is always true here.
		simulator.sendRequest((TradeApiRequestInfo) requestPair.getSecond(), true);
	}
}
