// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): whether the data feed of an exchange is available.
package lansaren.timebase.api.messages.service;

public enum FeedStatus {
    AVAILABLE,
    NOT_AVAILABLE
}
