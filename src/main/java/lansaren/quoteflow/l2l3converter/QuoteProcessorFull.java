/*
 * Holds one full order book for a symbol and creates a QuoteProcessorExchange per exchange id on
 * first request, wiring it to that exchange's view of the book, the shared time provider and the
 * symbol.
 */
package lansaren.quoteflow.l2l3converter;

import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.util.collections.generated.LongToObjectHashMap;

import rtmath.containers.interfaces.TimeProvider;

public class QuoteProcessorFull implements lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorFull {

    LongToObjectHashMap<QuoteProcessorExchange> exchanges;
    TimeProvider provider;

    FullOrderBook book;

    L2L3ConverterFull converter;


    public L2L3ConverterFull getConverter() {
        return converter;
    }


    QuoteProcessorFull(CharSequence symbol, TimeProvider provider)   {
        exchanges = new LongToObjectHashMap();
        book = new FullOrderBook(symbol, OrderBookWaitingSnapshotMode.NOT_WAITING_FOR_SNAPSHOT);
        this.provider = provider;
    }


    @Override
    public lansaren.quoteflow.l2l3converter.interfaces.QuoteProcessorExchange getExchangeQuoteProcessor(long exchangeId) {
        QuoteProcessorExchange exchange = null;
        exchange = exchanges.get(exchangeId, null);
        // A processor is built only on the first request for an id; later calls return the same
        // instance, so its quote-id counter and pooled pairs carry over between calls for that
        // exchange.
        if (exchange == null) {
            exchange = new QuoteProcessorExchange();
            exchange.l3Exchange = book.getExchange(exchangeId);
            exchange.exchangeId = exchangeId;
            exchange.timeProvider = provider;
            exchange.tempHeader.setSymbol(book.getSymbol());
            exchanges.put(exchangeId, exchange);
        }
        return exchange;
    }
}
