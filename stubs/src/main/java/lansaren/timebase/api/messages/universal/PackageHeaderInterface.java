// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): write view of a package of book entries.
package lansaren.timebase.api.messages.universal;

import lansaren.util.collections.generated.ObjectArrayList;

public interface PackageHeaderInterface extends PackageHeaderInfo {
    void setEntries(ObjectArrayList<BaseEntryInfo> value);

    void nullifyEntries();

    void setPackageType(PackageType value);
}
