/*
 * Sends trade requests to the simulator. A new order with a side is first redirected to the
 * exchange of a quote on the opposite side of the simulation book. Under NO_SELF_IMPACT that is
 * the first quote not belonging to the user; otherwise it is the first quote in the list. The
 * exchange id is changed only around simulator.sendRequest and then restored, so the caller's
 * request looks unchanged afterwards.
 */
package lansaren.quoteflow.trading;

import lansaren.quoteflow.orderbook.interfaces.OrderBookList;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.quoteflow.utils.OrderBookHelpers;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;
import lansaren.timebase.api.messages.trade.TradeApiRequestInterface;

public class OrderRouterToBestExchange {
    private Simulator simulator;

    public OrderRouterToBestExchange(Simulator simulator) {
        this.simulator = simulator;
    }

    public void sendRequest( TradeApiRequestInterface request) {
        //new orders with a side are temporarily routed to the exchange of the best opposite quote,
        //the original exchange id is restored after sending
        boolean changeExchangeId = false;
        long oldExchangeId = 0;
        if(request instanceof OrderNewRequestInterface)
        {
            OrderNewRequestInterface newOrderSingleModel = ((OrderNewRequestInterface)request);
            if(newOrderSingleModel.hasSide()){
                // The order side is converted to a quote side and flipped, so an order is matched
                // against the other side of the book; the request must also be an
                // OrderNewRequestInfo for this cast to succeed.
                OrderBookList<OrderBookQuote> list = simulator.getSimulationBook().getAllQuotes(OrderBookHelpers.getOppositeSide(OrderBookHelpers.orderToQuoteSide(((OrderNewRequestInfo) request).getSide())));
                // If the list is empty, or every opposite quote is the user's own,
                // changeExchangeId stays false and the request goes out with its own exchange id.
                if(simulator.getSelfImpact() == SelfImpact.NO_SELF_IMPACT){
                    for(int i= 0; i < list.size(); i++){
                        OrderBookQuote quote = list.getObjectAt(i);
                        if(!simulator.isUserOrder(quote)){
                            changeExchangeId = true;
                            oldExchangeId = newOrderSingleModel.getExchangeId();
                            newOrderSingleModel.setExchangeId(quote.getExchangeId());
                            break;
                        }
                    }
                }
                else {
                    //get best exchange from order book
                    if(list.size() > 0){
                        changeExchangeId = true;
                        oldExchangeId = newOrderSingleModel.getExchangeId();
                        OrderBookQuote quote = list.getObjectAt(0);
                        newOrderSingleModel.setExchangeId(quote.getExchangeId());
                    }
                }
            }
        }
        simulator.sendRequest(request);
        if(changeExchangeId)
            ((OrderNewRequestInterface)request).setExchangeId(oldExchangeId);
    }
}
