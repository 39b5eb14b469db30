/*
 * Callback that deletes a GTD order, held as the second element of each LongObjPair, in whichever
 * simulator it was built with.
 */
package lansaren.quoteflow.trading;

import rtmath.containers.generated.LongObjPair;
import rtmath.containers.generated.ObjLongPair;
import rtmath.containers.interfaces.Consumer;

public class ConsumerForDeleteGTDOrders implements Consumer<LongObjPair> {
    Simulator simulator;
    L1Simulator l1Simulator;

    ConsumerForDeleteGTDOrders(Simulator simulator){
        this.simulator = simulator;
    }

    ConsumerForDeleteGTDOrders(L1Simulator simulator){
        this.l1Simulator = simulator;
    }
    @Override
    public void accept(LongObjPair id) {
        // Each constructor sets only one of the two fields, so the non-null one selects the
        // target.
        if(simulator != null){
            simulator.deleteGTDOrder((ObjLongPair)id.getSecond());
        }
        else {
            l1Simulator.deleteGTDOrder((ObjLongPair)id.getSecond());
        }
    }
}
