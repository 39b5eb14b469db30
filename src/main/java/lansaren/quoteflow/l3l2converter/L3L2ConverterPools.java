/*
 * Groups the object pools and the reusable package headers that converters draw from, and reports
 * their combined counts. Both count methods sum the same six sources, so a new pool must be added
 * to each of them.
 */
package lansaren.quoteflow.l3l2converter;

import lansaren.quoteflow.utils.ExtendedPackageHeader;
import lansaren.quoteflow.utils.SimpleLevel;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;

public class L3L2ConverterPools {

    /**
     * Quote objects are made through QuoteInfoCreator; the other two pools are built from a class.
     */
    APMemoryManager<QuoteInfo> quoteInfoMemoryManager = new APMemoryManager<>(new QuoteInfoCreator());

    APMemoryManager<BinaryAsciiString> binaryArrayMemoryManager = new APMemoryManager<>(BinaryAsciiString.class);

    APMemoryManager<SimpleLevel> simpleLevelMemoryManager = new APMemoryManager<>(SimpleLevel.class);

    /**
     * Each header keeps its own allocation counts, and the methods below include them.
     */
    ExtendedPackageHeader l2header = new ExtendedPackageHeader();
    ExtendedPackageHeader l1Header = new ExtendedPackageHeader();
    ExtendedPackageHeader snapshotHeader = new ExtendedPackageHeader();



    public long getTotalNumberOfAllocatedObjects(){
        return simpleLevelMemoryManager.getTotalObjectsCount() +
                quoteInfoMemoryManager.getTotalObjectsCount() +
                binaryArrayMemoryManager.getTotalObjectsCount() +
                l2header.getTotalNumberOfAllocatedObjects() +
                l1Header.getTotalNumberOfAllocatedObjects() +
                snapshotHeader.getTotalNumberOfAllocatedObjects();
    }

    public long getNumberOfFreeAllocatedObjects(){
        return simpleLevelMemoryManager.getFreeObjectsCount() +
                quoteInfoMemoryManager.getFreeObjectsCount() +
                binaryArrayMemoryManager.getFreeObjectsCount() +
                l2header.getNumberOfFreeAllocatedObjects() +
                l1Header.getNumberOfFreeAllocatedObjects() +
                snapshotHeader.getNumberOfFreeAllocatedObjects();
    }

}
