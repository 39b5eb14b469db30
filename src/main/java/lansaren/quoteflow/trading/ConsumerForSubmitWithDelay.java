/*
 * Callback for delayed order requests: for each LongObjPair it sends the request held as the
 * second element through whichever simulator it was built with. It then returns that same object
 * to the simulator's request pool.
 */
package lansaren.quoteflow.trading;

import lansaren.timebase.api.messages.trade.OrderRequestInfo;
import lansaren.timebase.api.messages.trade.TradeApiMessageInfo;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.interfaces.Consumer;

class ConsumerForSubmitWithDelay implements Consumer<LongObjPair> {
    Simulator simulator;
    L1Simulator l1Simulator;

    public ConsumerForSubmitWithDelay(Simulator simulator){
        this.simulator = simulator;
    }

    public ConsumerForSubmitWithDelay(L1Simulator simulator){
        this.l1Simulator = simulator;
    }
    @Override
    public void accept(LongObjPair o) {
        if(simulator != null) {
            // The object is released to the pool only after sendRequest returns, and it must be
            // both an OrderRequestInfo and a TradeApiMessageInfo.
            simulator.sendRequest((OrderRequestInfo) o.getSecond());
            simulator.removeRequestFromPool((TradeApiMessageInfo) o.getSecond());
        }
        else{
            l1Simulator.sendRequest((OrderRequestInfo) o.getSecond());
            l1Simulator.removeRequestFromPool((TradeApiMessageInfo) o.getSecond());
        }

    }
}
