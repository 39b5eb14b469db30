/*
 * Holds one SimpleL2ExchangeBook per exchange id, created on first request. Every exchange book
 * shares the single MemoryManager given here, which supplies and takes back their SimpleLevel
 * objects.
 */
package lansaren.quoteflow.utils;

import lansaren.util.collections.generated.LongToObjectHashMap;

import rtmath.containers.APMemoryManager;
import rtmath.containers.interfaces.MemoryManager;

public class SimpleL2Book {
    private LongToObjectHashMap<SimpleL2ExchangeBook> exchanges = new LongToObjectHashMap<SimpleL2ExchangeBook>();
    private MemoryManager<SimpleLevel> levelsManager;

    /**
     * The default manager is an APMemoryManager for SimpleLevel.
     */
    public SimpleL2Book() {
        this(new APMemoryManager(SimpleLevel.class));
    }

    public SimpleL2Book(MemoryManager<SimpleLevel> levelsManager) {
        this.levelsManager = levelsManager;
    }

    /**
     * A new exchange book receives the shared manager and its exchange id before it is stored;
     * these package-private fields are set only here, so books built elsewhere have no manager.
     */
    public SimpleL2ExchangeBook getExchange(long exchangeId) {
        SimpleL2ExchangeBook exchangeBook = exchanges.get(exchangeId, null);
        if (exchangeBook == null) {
            exchangeBook = new SimpleL2ExchangeBook();
            exchangeBook.memoryManager = levelsManager;
            exchangeBook.exchangeId = exchangeId;
            exchanges.put(exchangeId, exchangeBook);
        }
        return exchangeBook;
    }

}
