/*
 * Tracks the best bid, best ask and last trade price from market data packages, and supplies the
 * price an order would meet on the other side. Prices are Decimal64 values stored in longs, with
 * NaN meaning "unknown"; the has* methods test for that. update(PackageHeaderInfo) is the entry
 * point, and it dispatches each entry to the L1 or trade overload.
 */
package lansaren.quoteflow.trading.classic;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.timebase.api.messages.QuoteSide;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.BookResetEntryInfo;
import lansaren.timebase.api.messages.universal.L1EntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeaderInfo;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.TradeEntryInfo;

public class L1Prices {

	/**
	 * NaN until a matching entry arrives, and reset to NaN by clearPrices.
	 */
	@Decimal private long bboBidPrice = Decimal64Utils.NaN;
	@Decimal private long bboAskPrice = Decimal64Utils.NaN;
	@Decimal private long lastTradePrice	= Decimal64Utils.NaN;

	/**
	 * An entry changes nothing unless it carries size, price and side; sides other than ASK and
	 * BID are ignored.
	 */
	public void update(L1EntryInfo entry) {
		if (entry.hasSize() && entry.hasPrice() && entry.hasSide()) {
			if (entry.getSide() == QuoteSide.ASK) {
				bboAskPrice = entry.getPrice();
			} else if (entry.getSide() == QuoteSide.BID) {
				bboBidPrice = entry.getPrice();
			}
		}
	}

	public void update(TradeEntryInfo tradeEntry) {
		if (tradeEntry.hasPrice()) {
			lastTradePrice = tradeEntry.getPrice();
		}
	}

	/**
	 * Only the bid and ask are wiped; the last trade price survives resets.
	 */
	private void clearPrices() {
		bboBidPrice = Decimal64Utils.NaN;
		bboAskPrice = Decimal64Utils.NaN;
	}

	/**
	 * Any package that is not an incremental update clears bid and ask before its entries are
	 * applied, so a snapshot rebuilds the top of book from scratch. Trade entries count only in
	 * incremental packages. A book reset entry clears bid and ask at its position in the list, so
	 * L1 entries after it still apply.
	 */
	public void update(PackageHeaderInfo header) {
		if (header.getPackageType() != PackageType.INCREMENTAL_UPDATE) {
			clearPrices();
		}
		if (header.hasEntries() && header.hasPackageType()) {
			for (int i = 0; i < header.getEntries().size(); i++) {
				BaseEntryInfo entry = header.getEntries().get(i);
				if (entry instanceof TradeEntryInfo && header.getPackageType() == PackageType.INCREMENTAL_UPDATE) {
					update((TradeEntryInfo)entry);
				} else if (entry instanceof L1EntryInfo) {
					update((L1EntryInfo)entry);
				} else if (entry instanceof BookResetEntryInfo) {
					clearPrices();
				}
			}
		}
	}

	@Decimal
	public long getAskPrice() {
		return bboAskPrice;
	}

	@Decimal
	public long getBidPrice() {
		return bboBidPrice;
	}

	@Decimal
	public long getLastTradePrice() {
		return lastTradePrice;
	}

	public boolean hasAskPrice() {
		return !Decimal64Utils.isNaN(bboAskPrice);
	}

	public boolean hasBidPrice() {
		return !Decimal64Utils.isNaN(bboBidPrice);
	}

	public boolean hasTradePrice() {
		return !Decimal64Utils.isNaN(lastTradePrice);
	}

	/**
	 * BUY looks at the ask, and any other side looks at the bid, falling back to the last trade
	 * price when that quote is NaN. Example: a BUY with no ask and a last trade of 101.5 returns
	 * 101.5. The result is NaN if neither price is known.
	 */
	@Decimal
	public long getOppositePrice(Side side) {
		if (side == Side.BUY)
			return hasAskPrice() ? bboAskPrice : lastTradePrice;
		else
			return hasBidPrice() ? bboBidPrice : lastTradePrice;
	}
}
