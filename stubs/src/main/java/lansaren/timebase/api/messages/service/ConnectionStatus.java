// Stand-in for the outside package lansaren.timebase.api.messages.service (not served by any registry): state of a data source as reported in the legacy ConnectionStatusChangeMessage.
package lansaren.timebase.api.messages.service;

public enum ConnectionStatus {
    INITIAL,
    CONNECTED_BY_USER,
    AUTOMATICALLY_RESTORED,
    DISCONNECTED_BY_USER,
    DISCONNECTED_BY_COMPLETED_BATCH,
    DISCONNECTED_BY_VENDOR_AND_RECONNECTING,
    DISCONNECTED_BY_VENDOR_AND_HALTED,
    DISCONNECTED_BY_ERROR_AND_RECONNECTING,
    DISCONNECTED_BY_ERROR_AND_HALTED,
    RECOVERING_BEGIN,
    LIVE_BEGIN
}
