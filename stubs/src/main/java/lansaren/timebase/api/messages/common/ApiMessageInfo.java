// Stand-in for the outside package lansaren.timebase.api.messages.common (not served by any registry): root read view of trade and trade-state messages.
package lansaren.timebase.api.messages.common;

public interface ApiMessageInfo {
}
