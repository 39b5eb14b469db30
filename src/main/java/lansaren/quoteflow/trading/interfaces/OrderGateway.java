/*
 * Declares a gateway that takes trade API requests and delivers order events to any registered
 * listeners; it can also log and be closed.
 */
package lansaren.quoteflow.trading.interfaces;

import lansaren.timebase.api.messages.trade.OrderEventInfo;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;

import java.io.Closeable;

import rtmath.containers.interfaces.Consumer;
import rtmath.containers.interfaces.Loggable;

public interface OrderGateway extends Loggable, Closeable
{
    void sendRequest(TradeApiRequestInfo apiRequest);

    void addOnTradeEventListener (Consumer<OrderEventInfo> listener);
    void removeOnTradeEventListener (Consumer<OrderEventInfo> listener);
}
