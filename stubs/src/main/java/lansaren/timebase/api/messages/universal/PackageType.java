// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): what a package of entries is: a snapshot or an incremental update.
package lansaren.timebase.api.messages.universal;

public enum PackageType {
    VENDOR_SNAPSHOT,
    PERIODICAL_SNAPSHOT,
    INCREMENTAL_UPDATE
}
