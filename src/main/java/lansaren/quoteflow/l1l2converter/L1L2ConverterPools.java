/*
 * Holds the two reusable headers shared by the converters, one for trade output and one for
 * snapshots, and reports their summed allocation counts.
 */
package lansaren.quoteflow.l1l2converter;

import lansaren.quoteflow.utils.ExtendedPackageHeader;

public class L1L2ConverterPools {

    ExtendedPackageHeader tradeEntryHeader = new ExtendedPackageHeader();

    ExtendedPackageHeader snapshotHeader = new ExtendedPackageHeader();

    public long getTotalNumberOfAllocatedObjects() {
        return snapshotHeader.getTotalNumberOfAllocatedObjects() + tradeEntryHeader.getTotalNumberOfAllocatedObjects();
    }

    public long getNumberOfFreeAllocatedObjects() {
        return snapshotHeader.getNumberOfFreeAllocatedObjects() + tradeEntryHeader.getNumberOfFreeAllocatedObjects();
    }
}
