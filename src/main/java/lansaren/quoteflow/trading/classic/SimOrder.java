/*
 * A pooled, mutable record of one active simulated order, exposed read-only through SimOrderInfo.
 * The init overloads cascade into the full form, filling omitted prices with NaN and cumulative
 * quantity with zero, and reset all state a reused instance could carry over. Total quantity and
 * status are not stored but derived from remaining and cumulative quantity, which the setters
 * update in place.
 */
package lansaren.quoteflow.trading.classic;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;

import rtmath.containers.BinaryAsciiString;

/**
 * These objects represent the internal data structure used to store active orders.
 * Instances are pooled and re-initialized through init instead of being recreated.
 */
class SimOrder implements SimOrderInfo {

	/**
	 * NaN stands for "not given"; the shorter init overloads pass NaN for any price they omit.
	 */
	@Decimal private long price = Decimal64Utils.NaN;
	@Decimal private long stopPrice = Decimal64Utils.NaN;
	@Decimal private long averagePrice = Decimal64Utils.NaN;
	private long sequence = 0;
	private OrderType orderType;
	private Side side;

	/**
	 * Together these two define total quantity and order status, so both must be kept consistent
	 * when a fill is applied.
	 */
	@Decimal private long remainingQuantity = Decimal64Utils.NaN;
	@Decimal private long cumulativeQuantity = Decimal64Utils.NaN;

	private long sourceId;
	private long destinationId;
	private long exchangeId;

	/**
	 * These string objects live as long as the SimOrder; init assigns new text into them rather
	 * than replacing the objects.
	 */
	private BinaryAsciiString traderId = new BinaryAsciiString();
	private BinaryAsciiString orderId = new BinaryAsciiString();
	private BinaryAsciiString accountId = new BinaryAsciiString();
	private BinaryAsciiString clientOrderId = new BinaryAsciiString();
	private TimeInForce timeInForce;

	/**
	 * Keeps track of this order's index in the time provider; reset to -1 on init
	 */
	long GTDIndexInTimeProvider = -1;

	/**
	 * Treats qty as still open: remaining is qty and cumulative is zero.
	 */
	SimOrder init(
		@Decimal long price,
		@Decimal long stopPrice,
		@Decimal long avgPrice,
		@Decimal long qty,
		Side side,
		CharSequence clientOrderId,
		CharSequence orderId,
		CharSequence traderId,
		long sourceId, long destinationId, long exchangeId,
		long sequence, OrderType orderType, TimeInForce timeInForce) {
		return init(price, stopPrice, avgPrice, qty, Decimal64Utils.ZERO, side, clientOrderId, orderId,traderId,
			sourceId, destinationId, exchangeId,
			sequence, orderType, timeInForce);
	}

	/**
	 * Full form that every other overload ends in.
	 */
	SimOrder init(
		@Decimal long price,
		@Decimal long stopPrice,
		@Decimal long avgPrice,
		@Decimal long remQty,
		@Decimal long cumQty,
		Side side,
		CharSequence clientOrderId,
		CharSequence orderId,
		CharSequence traderId,
		long sourceId, long destinationId, long exchangeId,
		long sequence, OrderType orderType, TimeInForce timeInForce) {

		this.price = price;
		this.stopPrice = stopPrice;
		this.averagePrice = avgPrice;
		this.remainingQuantity = remQty;
		this.cumulativeQuantity = cumQty;
		this.side = side;
		this.orderType = orderType;
		this.sequence = sequence;
		this.sourceId = sourceId;
		this.destinationId = destinationId;
		this.exchangeId = exchangeId;
		this.timeInForce = timeInForce;

		// A recycled order must not keep a stale time-provider index from its previous use; -1
		// marks "not registered".
		this.GTDIndexInTimeProvider = -1;

		BinaryArrayUtils.assign(this.clientOrderId, clientOrderId);
		BinaryArrayUtils.assign(this.orderId, orderId);
		BinaryArrayUtils.assign(this.traderId, traderId);

		return this;
	}

	/**
	 * For orders with a limit price only: stop price and average price are NaN.
	 */
	SimOrder init(
		@Decimal long price,
		@Decimal long qty,
		Side side,
		CharSequence clientOrderId,
		CharSequence orderId,
		CharSequence traderId,
		long sourceId, long destinationId, long exchangeId,
		long sequence, OrderType orderType, TimeInForce timeInForce) {
		return init(price, Decimal64Utils.NaN, Decimal64Utils.NaN, qty, side, clientOrderId, orderId, traderId,
			sourceId, destinationId, exchangeId,
			sequence, orderType, timeInForce);
	}

	/**
	 * For orders with no price at all: price, stop price and average price are all NaN.
	 */
	SimOrder init(
		@Decimal long qty,
		Side side,
		CharSequence clientOrderId,
		CharSequence orderId,
		CharSequence traderId,
		long sourceId, long destinationId, long exchangeId,
		long sequence, OrderType orderType, TimeInForce timeInForce) {
		return init(Decimal64Utils.NaN, Decimal64Utils.NaN, Decimal64Utils.NaN, qty, side, clientOrderId, orderId, traderId,
			sourceId, destinationId, exchangeId,
			sequence, orderType, timeInForce);
	}

	@Override
	public @Decimal long getPrice() {
		return price;
	}

	@Override
	@Decimal
	public long getStopPrice() {
		return stopPrice;
	}

	@Override
	public OrderType getOrderType() {
		return orderType;
	}

	@Override
	public long getSequence() {
		return sequence;
	}

	@Override
	public Side getSide() {
		return side;
	}

	@Override
	public BinaryAsciiString getOrderId() {
		return orderId;
	}

	@Override
	public BinaryAsciiString getClientOrderId() {
		return clientOrderId;
	}

	@Override
	public @Decimal long getRemainingQuantity() {
		return remainingQuantity;
	}

	@Override
	public @Decimal long getCumulativeQuantity() {
		return cumulativeQuantity;
	}

	@Override
	public long getSourceId() {
		return sourceId;
	}

	@Override
	public long getDestinationId() {
		return destinationId;
	}

	@Override
	@Decimal
	public long getTotalQuantity() {
		// Example: remaining 3 and cumulative 7 give 10.
		return Decimal64Utils.add(remainingQuantity, cumulativeQuantity);
	}

	@Override
	public long getExchangeId() {
		return exchangeId;
	}

	@Override
	public BinaryAsciiString getTraderId() {
		return traderId;
	}

	@Override
	public @Decimal long getAveragePrice() {
		return averagePrice;
	}

	@Override
	public TimeInForce getTimeInForce() {
		return timeInForce;
	}

	/**
	 * Remaining is checked first, so remaining 0 reports COMPLETELY_FILLED even if cumulative is
	 * 0. Otherwise, cumulative 0 means NEW; for example, remaining 4 and cumulative 6 give
	 * PARTIALLY_FILLED.
	 */
	@Override
	public OrderStatus getOrderStatus() {
		if (Decimal64Utils.isLessOrEqual(remainingQuantity, Decimal64Utils.ZERO)) {
			return OrderStatus.COMPLETELY_FILLED;
		} else if (Decimal64Utils.isZero(cumulativeQuantity)) {
			return OrderStatus.NEW;
		} else {
			return OrderStatus.PARTIALLY_FILLED;
		}
	}

	@Override
	public BinaryAsciiString getAccountId() {
		return accountId;
	}

	/**
	 * Setters mutate the live instance in place, so anyone holding a SimOrderInfo view sees the
	 * change.
	 */
	public void setRemainingQuantity(@Decimal long remainingQuantity) {
		this.remainingQuantity = remainingQuantity;
	}

	public void setCumulativeQuantity(@Decimal long cumulativeQuantity) {
		this.cumulativeQuantity = cumulativeQuantity;
	}

	public void setAveragePrice(@Decimal long averagePrice) {
		this.averagePrice = averagePrice;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public void setPrice(@Decimal long price) {
		this.price = price;
	}
}
