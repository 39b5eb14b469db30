/*
 * Runs user-supplied callbacks for one FullOrderBook and keeps a failing callback from breaking
 * book processing. Each method sets the book's isOnCallback flag, calls into the snapshot
 * processor, an extension processor or a listener routine, and then clears the flag. The flag is
 * cleared on the normal path and in the catch block. Any Throwable is caught and logged at ERROR
 * severity through the book's log method, wrapped in a CallBackException. Afterwards the caller
 * continues as if the callback had finished.
 */
package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.CallBackException;
import lansaren.quoteflow.orderbook.interfaces.SnapshotDecision;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import rtmath.containers.interfaces.Severity;

class OrderBookCallbacksSender {
	
	/**
	 * Owning book; supplies the processors and listener lists and holds the shared isOnCallback
	 * flag that every method here toggles.
	 */
	FullOrderBook _book;
	
	public OrderBookCallbacksSender(FullOrderBook book){
		_book = book;
	}
	
	/**
	 * Asks the snapshot processor whether to apply an incoming snapshot; if the processor throws,
	 * the failure is logged and APPLY is returned, so a broken processor never blocks snapshots.
	 */
	SnapshotDecision onSnapshotStart(ExchangeOrderBook exchangeBook,
			PackageHeaderInfo startMessage, BaseEntryInfo entry) throws CallBackException {
		try {
			_book.isOnCallback = true;
			SnapshotDecision returnValue = _book.snapshotProcessor.onSnapshotStart(exchangeBook, startMessage, entry);
			_book.isOnCallback = false;
			return returnValue;
		} catch (Throwable e) {
			// The flag must be reset here too, otherwise a failed callback would leave the book
			// marked as inside a callback.
			_book.isOnCallback = false;
			_book.log (Severity.ERROR, new CallBackException ("error in SnapshotProcessor.OnSnapshotStart()", e), "error in SnapshotProcessor.OnSnapshotStart()", _book);
		}
		// Reached only after an exception was caught and logged, because the try block returns on
		// success.
		return SnapshotDecision.APPLY;
	}

	/**
	 * Same contract as onSnapshotStart, per snapshot entry: the processor's decision, or APPLY
	 * after a logged failure.
	 */
	SnapshotDecision onSnapshotEntry(
			ExchangeOrderBook exchangeBook, PackageHeaderInfo message,
			BaseEntryInfo entry, lansaren.quoteflow.orderbook.interfaces.OrderBookQuote quote) throws CallBackException {
		try {
			_book.isOnCallback = true;
			SnapshotDecision returnValue = _book.snapshotProcessor.onSnapshotEntry(exchangeBook, message, entry, quote);
			_book.isOnCallback = false;
			return returnValue;
		} catch (Throwable e) {
			_book.isOnCallback = false;
			_book.log (Severity.ERROR, new CallBackException ("error in SnapshotProcessor.OnSnapshotEntry()", e), "error in SnapshotProcessor.OnSnapshotEntry()", _book);
		}
		return SnapshotDecision.APPLY;
	}

	/**
	 * No result is returned, so a failure is only logged.
	 */
	void onSnapshotEnd(ExchangeOrderBook exchangeBook) throws CallBackException {
		try {
			_book.isOnCallback = true;
			_book.snapshotProcessor.onSnapshotEnd(exchangeBook);
			_book.isOnCallback = false;
		} catch (Throwable e) {
			_book.isOnCallback = false;
			_book.log (Severity.ERROR, new CallBackException ("error in SnapshotProcessor.OnSnapshotEnd()", e), "error in SnapshotProcessor.OnSnapshotEnd()", _book);
		}
	}

	/**
	 * The index picks both the extension processor and the slot passed to it, together with the
	 * quote container's extensions, so processors and slots must share the same order.
	 */
	void callOnEntryCreated (int index, OrderBookQuoteInternal quote,
			PackageHeaderInfo message, BaseEntryInfo entry) throws CallBackException {
		try {
			_book.isOnCallback = true;
			_book.orderBookExtensionProcessors.get(index).onQuoteCreated (quote, message, entry, quote.container.extensions, index);
			_book.isOnCallback = false;
		} catch (Throwable e) {
			_book.isOnCallback = false;
			// Errors are logged against the quote's own exchange book rather than the whole
			// FullOrderBook, unlike the snapshot and listener methods.
			_book.log (Severity.ERROR, new CallBackException ("error in custom data callback CallOnEntryCreated", e), "error in custom data callback CallOnEntryCreated", quote.exchangeOrderBook);
		}
	}
	void callOnEntryRemoved(int index, OrderBookQuoteInternal quote,
			PackageHeaderInfo message, BaseEntryInfo entry) throws CallBackException {
		try {
			_book.isOnCallback = true;
			_book.orderBookExtensionProcessors.get(index).onQuoteRemoved (quote, message, entry, quote.container.extensions, index);
			_book.isOnCallback = false;
		} catch (Throwable e) {
			_book.isOnCallback = false;
			_book.log (Severity.ERROR, new CallBackException ("error in custom data callback CallOnEntryRemoved", e), "error in custom data callback CallOnEntryRemoved", quote.exchangeOrderBook);
		}
	}
	void callOnEntryUpdated(int index, OrderBookQuoteInternal quote,
			PackageHeaderInfo message, BaseEntryInfo entry) throws CallBackException {
		try {
			_book.isOnCallback = true;
			_book.orderBookExtensionProcessors.get(index).onQuoteUpdated (quote, message, entry, quote.container.extensions, index);
			_book.isOnCallback = false;
		} catch (Throwable e) {
			_book.isOnCallback = false;
			_book.log (Severity.ERROR, new CallBackException ("error in custom data callback CallOnEntryUpdated", e), "error in custom data callback CallOnEntryUpdated", quote.exchangeOrderBook);
		}
	}

	/**
	 * Runs the book's listener routine inside the callback flag; one failing listener stops the
	 * rest of that call, and the error is logged.
	 */
	void callListeners() throws CallBackException {
		try {
			_book.isOnCallback = true;
			_book.callListenersForSender ();
			_book.isOnCallback = false;
		} catch (Throwable e) {
			_book.isOnCallback = false;
			_book.log (Severity.ERROR, new CallBackException ("error in FullOrderBook callbacks in end package", e), "error in FullOrderBook callbacks in end package", _book);
		}
	}

	/**
	 * The flag is set on the FullOrderBook, not on the exchange book whose listeners run, because
	 * the flag lives on the FullOrderBook.
	 */
	void callNewListeners(ExchangeOrderBook book) throws CallBackException {
		try {
			_book.isOnCallback = true;
			book.callNewListeners ();
			_book.isOnCallback = false;
		} catch (Throwable e) {
			_book.isOnCallback = false;
			_book.log (Severity.ERROR, new CallBackException ("error in ExchangeOrderBook new callbacks in end package", e), "error in ExchangeOrderBook new callbacks in end package", book);
		}
		
	}

}
