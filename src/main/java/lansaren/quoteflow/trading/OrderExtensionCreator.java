/*
 * Factory a MemoryManager uses to build pooled OrderExtension objects, each starting as not owned
 * with zero average price and filled size.
 */
package lansaren.quoteflow.trading;

import rtmath.containers.interfaces.MemoryManager;

class OrderExtensionCreator implements MemoryManager.Creator<OrderExtension> {
    final L1Simulator simulator;

    OrderExtensionCreator(L1Simulator simulator) {
        this.simulator = simulator;
    }

    @Override
    public OrderExtension create() {
        return new OrderExtension(false, com.epam.deltix.dfp.Decimal64Utils.ZERO,
                com.epam.deltix.dfp.Decimal64Utils.ZERO);
    }

    @Override
    public OrderExtension[] create(int length) {
        // Returns an array of null slots; objects come from create().
        return new OrderExtension[length];
    }
}
