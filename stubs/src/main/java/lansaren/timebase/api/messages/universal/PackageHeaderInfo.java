// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): read view of a package of book entries.
package lansaren.timebase.api.messages.universal;

import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.util.collections.generated.ObjectArrayList;

public interface PackageHeaderInfo extends MarketMessageInfo {
    ObjectArrayList<BaseEntryInfo> getEntries();

    boolean hasEntries();

    PackageType getPackageType();

    boolean hasPackageType();
}
