package lansaren.quoteflow.trading.interfaces;

import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;

/**
 * The delays passed to these overloads are in nanoseconds. The plain sendRequest inherited from
 * OrderGateway takes no delay argument.
 */
public interface SimulationOrderGateway extends OrderGateway {

    /***
     * Send request for cancel of the order
     */
    void cancelOrder(OrderCancelRequestInfo request);

    /***
     * Send request for cancel of the order, assuming it will
     * take some time to process it on the simulated exchange
     */
    void cancelOrder(OrderCancelRequestInfo request, long nanosToCancel);

    /**
     * Send request to trade API, assuming that some time may have elapsed since the moment when client side created
     * this request and the time when it was sent to simulated exchange.
     *
     * Can be used with simulation clock to simulate delays before orders arrive to exchange
     */
    void sendRequest(TradeApiRequestInfo request, long nanosToArrival);
}
