/*
 * Holds one price level of an exchange book: a linked list of quotes plus running totals of
 * visible size, visible order count and hidden quote count. Each add variant puts the quote in the
 * list, stores its list key in quote.keyInLevel and usually points quote.level back here. remove
 * uses that key, so a quote must be removed through the level it was added to. Hidden quotes enter
 * the list but never the size or order totals. copyTo with isAggregated builds a summary level
 * that shares the quote objects without taking ownership of them.
 */
package lansaren.quoteflow.orderbook;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.orderbook.interfaces.OrderBookLevel;
import lansaren.timebase.api.messages.QuoteSide;

import java.util.Iterator;

import rtmath.containers.AlphanumericUtils;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.BufferedLinkedList;
import rtmath.containers.interfaces.Severity;

/**
 * Representation of <class> OrderBookLevel</class> in <class>ExchangeOrderBook</class> with all quotes on current level in ExchangeOrderBook.
 */
public class OrderBookLevelMutable implements lansaren.quoteflow.orderbook.interfaces.OrderBookLevelMutable{
	
    /** Total size of all quotes on level 
     */
	@Decimal 
	long size;
	/**
	 * Level price as a Decimal64 value; the add methods never check it against a quote's price.
	 */
	@Decimal 
	long price;

    /** Quotes on level
     */
    private BufferedLinkedList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> quotes = new BufferedLinkedList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote>();
    
    /** If data changed the field will true.
     */
    boolean isChanged;

    /** Total number of orders on level
     */
    long numberOfOrders;
    
    /** Time of clock in the end of last update for current level.
     * <a> OrderBook.timer </a>
     */
    long lastUpdateTime;
    
    /** Number of hidden quotes on level.
     */
    int numberOfHiddenQuotes;
     
    /** Index of the level in the sqrt decomposition.
     */
    int indexInSqrtDecomposition;

    /** True for ask side, false for bid side.
     */
    boolean isAsk;

    /**
     * Owning exchange book; supplies the clock for lastUpdateTime and the consolidation indexes
     * used when placing quotes.
     */
    ExchangeOrderBook exchangeBook;

    /**
     * Clears level: removes all quotes and resets size and counters.
     */
    void clear ()
    {
        // Resets only the list and totals; price, side and lastUpdateTime stay as they were.
        size = Decimal64Utils.ZERO;
        quotes.clear ();
        numberOfHiddenQuotes = 0;
        numberOfOrders = 0;
    }

    /**
     * Add order in end of level
     * @param quote quote that will add in level.
     */
    void add (OrderBookQuoteInternal quote){
    	add (quote, false);
    }
    
    /**
     * Rebuilds the target by re-adding every quote, so its totals are recalculated rather than
     * copied. With isAggregated false, each quote's keyInLevel and level would be switched to the
     * target.
     */
    void copyTo (OrderBookLevelMutable level, boolean isAggregated){
    	level.setPrice (getPrice ());
    	level.setNumberOfOrders (0);
    	level.setSize (Decimal64Utils.ZERO);
    	level.isAsk = isAsk;
    	level.setNumberOfHiddenQuotes(0);
    	level.lastUpdateTime = lastUpdateTime;
    	level.exchangeBook = exchangeBook;
    	// The list must be empty before re-adding; otherwise old quotes would stay and be counted
    	// twice.
    	level.getQuotes().clear();
    	for (int key = getQuotes().getFirstKey(); key >= 0; key = getQuotes().next(key)){
    		level.add((OrderBookQuoteInternal)getQuotes().getElementByKey(key), isAggregated);
    	}
    }
    
    /**
     * Add order in end of level
     * @param quote quote that will be add in level.
     */
    void add(OrderBookQuoteInternal quote, boolean isAggregated) {
    	// In a consolidated book, a quote whose container has a next container is placed just
    	// before that container's matching quote, keeping the level in container order. Aggregated
    	// copies skip this because their keys are not stored back into the quotes.
    	if (quote.container.nextContainer != null && !isAggregated && exchangeBook.isConsolidatedInt != 0){
    		quote.keyInLevel = quotes.addBefore(quote.container.nextContainer.quotes[exchangeBook.isConsolidatedInt][exchangeBook.isPreviousInt].keyInLevel, quote);
    	}
    	else{
    		quotes.addLast(quote);
    		// Aggregated copies leave keyInLevel alone so the quote stays removable from its real
    		// level.
    		if (!isAggregated) quote.keyInLevel = quotes.getLastKey();
    	}
       
        if (quote.isHidden) {
            ++numberOfHiddenQuotes;
        }
        if (!isAggregated) quote.level = this;
    	if (!quote.isHidden) numberOfOrders += quote.numberOfOrders;
    	
    	// A real level takes the current book timer. An aggregated level keeps the latest quote
    	// time, e.g. quotes updated at 100 and 250 give 250.
    	if (!isAggregated)
    		lastUpdateTime = exchangeBook.orderBook.timer;
    	else
    		lastUpdateTime = Math.max (lastUpdateTime, quote.timeOfLastUpdateWithoutDecrease);
    	
        if (!quote.isHidden) {
            size = Decimal64Utils.add (size, quote.size);
        }
    }

    /**
     * Like add, but with no consolidated neighbour the quote goes to the front instead of the
     * back.
     */
    void addFirst(OrderBookQuoteInternal quote) {
    	if (quote.container.nextContainer != null && exchangeBook.isConsolidatedInt != 0){
    		quote.keyInLevel = quotes.addBefore(quote.container.nextContainer.quotes[exchangeBook.isConsolidatedInt][exchangeBook.isPreviousInt].keyInLevel, quote);
    	}
    	else{
    		quotes.addFirst(quote);
            quote.keyInLevel = quotes.getFirstKey ();
    	}
            
        if (quote.isHidden) {
            ++numberOfHiddenQuotes;
        }
        quote.level = this;
        if (!quote.isHidden) numberOfOrders += quote.numberOfOrders;
        lastUpdateTime = exchangeBook.orderBook.timer;
        
        if (!quote.isHidden) {
            size = Decimal64Utils.add (size, quote.size);
        }
    }

    /**
     * Inserts before the quote whose id equals beforeId, or appends when none matches. It returns
     * true when no visible quote precedes the new one. For example, hidden H then visible V with
     * beforeId V gives true. With beforeId missing and V present, the quote is appended after V
     * and false is returned. An empty level returns true.
     */
    boolean addBefore (OrderBookQuoteInternal quote, CharSequence beforeId) {

        boolean wasInsert = false;
        boolean wasFirst = true;
        for (int key = quotes.getFirstKey (); key >= 0; key = quotes.next (key)) {
            OrderBookQuoteInternal item = (OrderBookQuoteInternal) quotes.getElementByKey (key);
            // The cast assumes beforeId is a BinaryAsciiString; any other CharSequence type throws
            // ClassCastException.
            if (item.getQuoteId ().equals ((BinaryAsciiString)beforeId)) {
                wasInsert = true;
                quote.keyInLevel = quotes.addBefore (item.keyInLevel, quote);
                break;
            }
            if (!item.isHidden)
            	wasFirst = false;
        }

        if (!wasInsert) {
            quote.keyInLevel = quotes.addLast (quote);
        }

        if (quote.isHidden) {
            ++numberOfHiddenQuotes;
        }
        
        quote.level = this;
        
        if (!quote.isHidden) numberOfOrders += quote.numberOfOrders;
        lastUpdateTime = exchangeBook.orderBook.timer;

        if (!quote.isHidden) {
            size = Decimal64Utils.add (size, quote.size);
        }
    	return wasFirst;
    }
    
    /**
     * Remove order from current level
     * @param quote on removing
     */
    void remove(OrderBookQuoteInternal quote) {
        // Both checks are needed: the key may exist but belong to another quote after list keys
        // are reused.
        if (quotes.containsKey (quote.keyInLevel) 
        		&& 
        		quotes.getElementByKey (quote.keyInLevel) == quote) {
            if (!quote.isHidden) {
                numberOfOrders -= quote.numberOfOrders;
                size = Decimal64Utils.subtract (size, quote.size);
            } else
            	numberOfHiddenQuotes--;
            quotes.remove (quote.keyInLevel);
            lastUpdateTime = exchangeBook.orderBook.timer;
        } else {
        	exchangeBook.orderBook.logBuilder.clear ();
        	exchangeBook.orderBook.logBuilder.append("QuoteId: ").append(quote.getQuoteId ()).append(" Message: Error in delete or increase. No this quote in level").append("Exchange Id: ");
        	// A nonzero top four bits marks an exchange id stored in alphanumeric form, so it is
        	// decoded to text; otherwise the id is printed as a number.
        	if ((int) (quote.getExchangeId () >>> 60) != 0){
        		AlphanumericUtils.appendAlphanumeric(exchangeBook.orderBook.logBuilder, quote.getExchangeId ());
        	}
        	else
        		exchangeBook.orderBook.logBuilder.append(quote.getExchangeId ());
        	exchangeBook.orderBook.log (Severity.ERROR, null, exchangeBook.orderBook.logBuilder, exchangeBook);
        }
    }

	@Override
	public void setQuotes(BufferedLinkedList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> quotes) {
		this.quotes = quotes;
	}

	@Override
	public void setSide(QuoteSide side) {
		if (side == QuoteSide.ASK)
			isAsk = true;
		else
			isAsk = false;
	}

	@Override
	public void setPrice(@Decimal long price) {
		this.price= price;
	}

	@Override
	public void setSize(@Decimal long size) {
		this.size = size;
	}

	@Override
	public void setNumberOfHiddenQuotes(int m_numberOfHiddenQuotes) {
		this.numberOfHiddenQuotes = m_numberOfHiddenQuotes;
	}

	@Override
	public void setIsChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	@Override
	public void setNumberOfOrders(long m_numberOfOrders) {
		this.numberOfOrders = m_numberOfOrders;
	}

	@Override
	public QuoteSide getSide() {
		if (isAsk) 
			return QuoteSide.ASK;
		return QuoteSide.BID;
	}

	@Override
	public boolean getIsChanged() {
		return isChanged;
	}

	@Override
	@Decimal
	public long getPrice() {
		return price;
	}

	@Override
	@Decimal
	public long getSize() {
		return size;
	}

	/**
	 * True when every quote is hidden, and also true for an empty level, since 0 equals 0.
	 */
	@Override
	public boolean getIsHidden() {
		return getNumberOfHiddenQuotes () == getQuotes ().getCount ();
	}

	@Override
	public int getNumberOfHiddenQuotes() {
		return numberOfHiddenQuotes;
	}

	@Override
	public long getNumberOfOrders() {
		return numberOfOrders;
	}

	@Override
	public BufferedLinkedList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> getQuotes() {
		return quotes;
	}

	
	
	/**
	 * Unlike the package-private copyTo, this copies the totals as they are and fills the target
	 * with new OrderBookQuote copies. The target shares no quote objects with this level, and its
	 * quotes carry no list keys or level links.
	 */
	@Override
	public void copyTo(lansaren.quoteflow.orderbook.interfaces.OrderBookLevelMutable level) {
		level.setPrice (this.price);
		level.setSize (getSize ());
		level.setSide (getSide ());
		level.setNumberOfHiddenQuotes (numberOfHiddenQuotes);
		level.setNumberOfOrders (getNumberOfOrders ());
		level.setIsChanged (getIsChanged());

		// Keeps the target's list in step with this one: it is created when missing and set to
		// null when this level has none.
		if (getQuotes() != null && level.getQuotes() == null)
		{
			level.setQuotes (new BufferedLinkedList<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote>());
		}
		else if (level.getQuotes() != null && getQuotes() == null)
		{
			level.setQuotes (null);
		}
		if (getQuotes() != null)
		{
			level.getQuotes ().clear ();
			for (int key = getQuotes().getFirstKey(); key >= 0; key = getQuotes().next(key))
			{
				OrderBookQuote quote = new OrderBookQuote();
				getQuotes().getElementByKey (key).copyTo(quote);
				level.getQuotes ().addLast (quote);
			}
		}
		
	}

	@Override
	public OrderBookLevelMutable clone() {
		OrderBookLevelMutable destination = new OrderBookLevelMutable ();
		copyTo (destination);
		return destination;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
	    builder.append("Price: ").append(Decimal64Utils.toString(price)).append(" Size: ").append(Decimal64Utils.toString(size));
	    return builder.toString();
	}

	@Override
	public boolean equals(OrderBookLevel level) {
		// Cheap summary fields and list lengths are compared first; quotes are compared pairwise
		// only when they all match.
		boolean isEqual = Decimal64Utils.isEqual(level.getSize(), size) &&  getSide() == level.getSide () && Decimal64Utils.isEqual(level.getPrice(), price) && level.getNumberOfHiddenQuotes ()== numberOfHiddenQuotes
		&& level.getNumberOfOrders () == numberOfOrders && quotes.getCount () == level.getQuotes().getCount ();
		if (!isEqual) return false;

		int key1 = level.getQuotes().getFirstKey ();
		int key2 = getQuotes().getFirstKey ();
		lansaren.quoteflow.orderbook.interfaces.OrderBookQuote orderBookQuote1;
		lansaren.quoteflow.orderbook.interfaces.OrderBookQuote orderBookQuote2;
		
		// Equal counts were already checked, so both keys run out together.
		for (; key1 >= 0 && key2 >= 0;
				key1 = level.getQuotes ().next (key1), key2 = getQuotes().next (key2)){
			orderBookQuote1 = level.getQuotes().getElementByKey (key1);
			orderBookQuote2 = getQuotes ().getElementByKey (key2);
			if (!orderBookQuote1.equals(orderBookQuote2))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public Iterator<lansaren.quoteflow.orderbook.interfaces.OrderBookQuote> iterator() {
	    return quotes.iterator();
	}
	
}
