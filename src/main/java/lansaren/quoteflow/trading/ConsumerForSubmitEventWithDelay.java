/*
 * Callback for delayed order events: for each LongObjPair it sends the event held as the second
 * element through whichever simulator it was built with. It then returns that same object to the
 * simulator's event pool.
 */
package lansaren.quoteflow.trading;

import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.TradeApiMessageInfo;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

class ConsumerForSubmitEventWithDelay implements Consumer<LongObjPair> {
    Simulator simulator;
    L1Simulator l1Simulator;

    ConsumerForSubmitEventWithDelay(Simulator simulator){
        this.simulator = simulator;
    }

    ConsumerForSubmitEventWithDelay(L1Simulator simulator){
        this.l1Simulator = simulator;
    }
    @Override
    public void accept(LongObjPair o) {
        if(simulator != null) {
            // The object is released to the pool only after sendEvent is done with it, and it must
            // be both an OrderEventInfo and a TradeApiMessageInfo.
            simulator.sendEvent((OrderEventInfo) o.getSecond());
            simulator.removeEventFromPool((TradeApiMessageInfo) o.getSecond());
        }
        else{
            l1Simulator.sendEvent((OrderEventInfo) o.getSecond());
            l1Simulator.removeEventFromPool((TradeApiMessageInfo) o.getSecond());
        }
    }
}
