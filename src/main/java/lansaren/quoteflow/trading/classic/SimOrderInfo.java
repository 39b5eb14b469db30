/*
 * Read-only view of a simulated order: prices and quantities as Decimal64 longs, and identifiers
 * as BinaryAsciiString.
 */
package lansaren.quoteflow.trading.classic;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.trade.OrderStatus;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;

import rtmath.containers.BinaryAsciiString;

interface SimOrderInfo {

	@Decimal long getPrice();

	@Decimal long getStopPrice();

	OrderType getOrderType();

	long getSequence();

	Side getSide();

	BinaryAsciiString getOrderId();

	@Decimal long getRemainingQuantity();

	@Decimal long getCumulativeQuantity();

	long getSourceId();

	long getDestinationId();

	/**
	 * Expected to equal remaining plus cumulative quantity, as SimOrder computes it.
	 */
	@Decimal long getTotalQuantity();

	long getExchangeId();

	BinaryAsciiString getTraderId();

	BinaryAsciiString getClientOrderId();

	@Decimal long getAveragePrice();

	TimeInForce getTimeInForce();

	/**
	 * Derived from quantities rather than stored, in the SimOrder implementation.
	 */
	OrderStatus getOrderStatus();

	BinaryAsciiString getAccountId();
}
