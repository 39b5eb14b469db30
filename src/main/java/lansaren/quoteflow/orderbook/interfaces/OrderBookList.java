package lansaren.quoteflow.orderbook.interfaces;

import java.util.Collection;

public interface OrderBookList<T> extends Collection<T> {
    boolean getIsChanged();
    int getChangesStartWith();

    /**
     * Performs deep equality by comparing all fields including list of quotes
     */
    boolean equals(OrderBookList<T> list);

    /**
     * Positional access, which Collection does not offer.
     */
    T getObjectAt(int index);
}
