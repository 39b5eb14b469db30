/*
 * Builds and recycles trading request messages (new, replace and cancel orders, single and mass
 * status requests, mass cancels), drawing each message, its string fields and its attribute lists
 * from per-type object pools. The create methods take a message from its pool, reset the price
 * fields that the order type does not use, and fill the ids, symbol, size, side, time in force and
 * order type into pooled strings. The clone overloads give the copy its own pooled container for
 * each field the source has, call copyFrom, and then rebuild the attribute list.
 * returnRequestToPool goes back over the same fields, hands each string to the pool matching its
 * runtime type, nullifies the request and returns it to its own pool. Requests passed back should
 * carry attributes from this factory, because the cleanup casts them to the pooled types.
 */
package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal;

import lansaren.quoteflow.utils.BinaryArrayUtils;
import lansaren.timebase.api.messages.trade.CustomAttribute;
import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequest;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderCancelRequestInterface;
import lansaren.timebase.api.messages.trade.OrderMassCancelRequest;
import lansaren.timebase.api.messages.trade.OrderMassCancelRequestInfo;
import lansaren.timebase.api.messages.trade.OrderMassCancelRequestInterface;
import lansaren.timebase.api.messages.trade.OrderMassStatusRequest;
import lansaren.timebase.api.messages.trade.OrderMassStatusRequestInfo;
import lansaren.timebase.api.messages.trade.OrderMassStatusRequestInterface;
import lansaren.timebase.api.messages.trade.OrderNewRequest;
import lansaren.timebase.api.messages.trade.OrderNewRequestInfo;
import lansaren.timebase.api.messages.trade.OrderNewRequestInterface;
import lansaren.timebase.api.messages.trade.OrderReplaceRequest;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInfo;
import lansaren.timebase.api.messages.trade.OrderReplaceRequestInterface;
import lansaren.timebase.api.messages.trade.OrderRequestInfo;
import lansaren.timebase.api.messages.trade.OrderRequestInterface;
import lansaren.timebase.api.messages.trade.OrderStatusRequest;
import lansaren.timebase.api.messages.trade.OrderStatusRequestInfo;
import lansaren.timebase.api.messages.trade.OrderStatusRequestInterface;
import lansaren.timebase.api.messages.trade.OrderType;
import lansaren.timebase.api.messages.trade.Side;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.timebase.api.messages.trade.TradeApiRequestInfo;
import lansaren.timebase.api.messages.trade.TradeApiRequestInterface;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.APMemoryManager;
import rtmath.containers.BinaryAsciiString;
import rtmath.containers.CharSequenceUtils;
import rtmath.containers.MutableString;
import rtmath.containers.UUID;
import rtmath.containers.interfaces.MemoryManager;

/**
 * Keeps one pool per message type, per string container type and for attributes and attribute
 * lists, so the messages it hands out are backed by recycled objects rather than fresh
 * allocations. Callers pair each create or clone with a later returnRequestToPool.
 */
public class TradingRequestFactory implements lansaren.quoteflow.trading.interfaces.TradingRequestFactory {
	/**
	 * Pools for the six request message types and the three string containers. Objects taken from
	 * these pools are reset before use (clear, setLength(0), nullify of unused prices), because a
	 * reused object can still hold values from its last use.
	 */
	private APMemoryManager<OrderNewRequest> newOrderManager= new APMemoryManager<OrderNewRequest>(OrderNewRequest.class);
	private APMemoryManager<OrderReplaceRequest> replaceOrderManager= new APMemoryManager<OrderReplaceRequest>(OrderReplaceRequest.class);
	private APMemoryManager<OrderCancelRequest> cancelRequestManager = new APMemoryManager<>(OrderCancelRequest.class);
	private APMemoryManager<OrderStatusRequest> orderStatusRequestManager = new APMemoryManager<>(OrderStatusRequest.class);
	private APMemoryManager<OrderMassStatusRequest> orderMassStatusRequestManager = new APMemoryManager<>(OrderMassStatusRequest.class);
	private APMemoryManager<OrderMassCancelRequest> orderMassCancelRequestManager = new APMemoryManager<>(OrderMassCancelRequest.class);
	private APMemoryManager<BinaryAsciiString> binaryAsciiStringManager = new APMemoryManager<BinaryAsciiString>(BinaryAsciiString.class);
	private APMemoryManager<StringBuilder> stringBuilderManager = new APMemoryManager<StringBuilder>(StringBuilder.class);
	private APMemoryManager<MutableString> mutableStringManager = new APMemoryManager<MutableString>(MutableString.class);

	/**
	 * Pool for single attribute objects, shared by createStringAttribute, copyAttributes and the
	 * return path.
	 */
	private APMemoryManager<CustomAttribute> stringAttributeManager = new APMemoryManager<>(CustomAttribute.class);
	/**
	 * Needs an explicit Creator because Java has no class literal for the parameterised type
	 * ObjectArrayList<CustomAttributeInfo>.
	 */
	private APMemoryManager<ObjectArrayList<CustomAttributeInfo>> attributeListManager = new APMemoryManager<>(new MemoryManager.Creator<ObjectArrayList<CustomAttributeInfo>>() {
		@Override
		public ObjectArrayList<CustomAttributeInfo> create() {
			return new ObjectArrayList<>();
		}

		@Override
		public ObjectArrayList<CustomAttributeInfo>[] create(int i) {
			// Generic arrays cannot be created directly, so a raw ObjectArrayList array is
			// returned through an unchecked conversion.
			return new ObjectArrayList[i];
		}
	});

	/**
	 * Scratch UUID shared by both getNextValidOrderId overloads. Each call re-randomizes it and
	 * then copies its text into the target string.
	 */
	private UUID freeUUID = new UUID();

	/**
	 * Returns an empty pooled list. Any entries still in a reused list go back to the attribute
	 * pool first, so the caller never sees stale attributes.
	 */
	public ObjectArrayList<CustomAttributeInfo> createAttributesList() {
		ObjectArrayList<CustomAttributeInfo> attributeList = attributeListManager.getNew();
		for (int i = 0; i < attributeList.size(); i++) {
			// The cast assumes every entry came from stringAttributeManager. Any other
			// CustomAttributeInfo implementation would throw ClassCastException here.
			returnAttributeToPool(((CustomAttribute) attributeList.get(i)));
		}
		attributeList.clear();
		return attributeList;
	}

	public void returnAttributesListToPool(ObjectArrayList<CustomAttributeInfo> list) {
		attributeListManager.delete(list);
	}

	/**
	 * Hands out a pooled attribute as is, without clearing its key or value. The caller overwrites
	 * both.
	 */
	public CustomAttribute createStringAttribute() {
		return stringAttributeManager.getNew();
	}

	public void returnAttributeToPool(CustomAttribute attribute) {
		stringAttributeManager.delete(attribute);
	}

	/**
	 * Sends a string back to the pool that matches its runtime type. A CharSequence of any other
	 * type, such as a java.lang.String, is ignored, and nothing is pooled for it.
	 */
	private void returnStringToPool(CharSequence string) {
		if (string instanceof StringBuilder) {
			returnStringBuilderToPool((StringBuilder) string);
		} else if (string instanceof BinaryAsciiString) {
			returnBinaryAsciiStringToPool((BinaryAsciiString) string);
		} else if (string instanceof MutableString) {
			returnMutableStringToPool((MutableString) string);
		}
	}

	/**
	 * Cleared after getNew so a reused string starts empty. Without this, BinaryArrayUtils.assign
	 * or append calls would act on leftover text.
	 */
	public BinaryAsciiString createBinaryAsciiString() {
		BinaryAsciiString newObject = binaryAsciiStringManager.getNew();
		newObject.clear();
		return newObject;
	}

	public void returnBinaryAsciiStringToPool(BinaryAsciiString string) {
		binaryAsciiStringManager.delete(string);
	}

	/**
	 * setLength(0) empties a recycled builder. Every create method then appends the symbol, so
	 * skipping this would produce concatenated symbols.
	 */
	public StringBuilder createStringBuilder() {
		StringBuilder newObject  = stringBuilderManager.getNew();
		newObject.setLength(0);
		return newObject;
	}

	public void returnStringBuilderToPool(StringBuilder string) {
		stringBuilderManager.delete(string);
	}

	/**
	 * Same reset rule as the other string factories: a reused MutableString is cleared before
	 * being handed out.
	 */
	public MutableString createMutableString() {
		MutableString newObject  = mutableStringManager.getNew();
		newObject.clear();
		return newObject;
	}

	public void returnMutableStringToPool(MutableString mutableString) {
		mutableStringManager.delete(mutableString);
	}

	@Override
	public BinaryAsciiString getNextValidOrderId() {
		BinaryAsciiString freeId = new BinaryAsciiString();
		freeUUID.randomize();
		freeId.assign(freeUUID);
		return freeId;
	}

	@Override
	public BinaryAsciiString getNextValidOrderId(BinaryAsciiString orderId) {
		freeUUID.randomize();
		orderId.assign(freeUUID);
		return orderId;
	}

	@Override
	public OrderCancelRequestInterface createCancelRequest(CharSequence originalOrderId, CharSequence symbol) {
		OrderCancelRequestInterface request = cancelRequestManager.getNew();
		request.setOrderId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString) request.getOrderId(), originalOrderId);
		request.setSymbol(createStringBuilder().append(symbol));
		return request;
	}

	@Override
	public OrderNewRequestInterface createMarketOrder(CharSequence id, CharSequence symbol, @Decimal long size, Side side, TimeInForce timeInForce) {
		OrderNewRequest newMarketOrder = newOrderManager.getNew();
		newMarketOrder.nullifyLimitPrice();
		newMarketOrder.nullifyStopPrice();
		newMarketOrder.setOrderId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString) newMarketOrder.getOrderId(), id);
		newMarketOrder.setSymbol(createStringBuilder().append(symbol));
		newMarketOrder.setQuantity(size);
		newMarketOrder.setSide(side);
		newMarketOrder.setTimeInForce(timeInForce);
		newMarketOrder.setOrderType(OrderType.MARKET);
		return newMarketOrder;
	}

	@Override
	public OrderNewRequestInterface createLimitOrder(CharSequence id, CharSequence symbol, @Decimal long size, Side side,
													 TimeInForce timeInForce, @Decimal long limitPrice) {
		OrderNewRequestInterface newLimitOrder = newOrderManager.getNew();
		newLimitOrder.nullifyStopPrice();
		newLimitOrder.setOrderId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString) newLimitOrder.getOrderId(), id);
		newLimitOrder.setSymbol(createStringBuilder().append(symbol));
		newLimitOrder.setQuantity(size);
		newLimitOrder.setSide(side);
		newLimitOrder.setTimeInForce(timeInForce);
		newLimitOrder.setLimitPrice(limitPrice);
		newLimitOrder.setOrderType(OrderType.LIMIT);
		return newLimitOrder;
	}

	@Override
	public OrderNewRequestInterface createStopOrder(CharSequence id, CharSequence symbol, @Decimal long size, Side side,
													TimeInForce timeInForce, @Decimal long stopPrice) {
		OrderNewRequestInterface newStopOrder = newOrderManager.getNew();
		newStopOrder.nullifyLimitPrice();
		newStopOrder.setOrderId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString) newStopOrder.getOrderId(), id);
		newStopOrder.setSymbol(createStringBuilder().append(symbol));
		newStopOrder.setQuantity(size);
		newStopOrder.setSide(side);
		newStopOrder.setTimeInForce(timeInForce);
		newStopOrder.setStopPrice(stopPrice);
		newStopOrder.setOrderType(OrderType.STOP);
		return newStopOrder;
	}

	@Override
	public OrderReplaceRequestInterface createCancelReplaceWithMarketOrder(CharSequence oldId, CharSequence id, CharSequence symbol, @Decimal long size, Side side, TimeInForce timeInForce) {
		OrderReplaceRequestInterface newMarketOrder = replaceOrderManager.getNew();
		newMarketOrder.nullifyStopPrice();
		newMarketOrder.nullifyLimitPrice();
		newMarketOrder.setOrderId(createBinaryAsciiString());
		newMarketOrder.setOriginalOrderId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString)newMarketOrder.getOriginalOrderId(), oldId);
		BinaryArrayUtils.assign((BinaryAsciiString)newMarketOrder.getOrderId(), id);
		newMarketOrder.setSymbol(createStringBuilder().append(symbol));
		newMarketOrder.setQuantity(size);
		newMarketOrder.setSide(side);
		newMarketOrder.setTimeInForce(timeInForce);
		newMarketOrder.setOrderType(OrderType.MARKET);
		return newMarketOrder;
	}

	@Override
	public OrderReplaceRequestInterface createCancelReplaceWithLimitOrder(CharSequence oldId, CharSequence id, CharSequence symbol, @Decimal long size, Side side, TimeInForce timeInForce, @Decimal long limitPrice) {
		OrderReplaceRequestInterface newLimitOrder = replaceOrderManager.getNew();
		newLimitOrder.nullifyStopPrice();
		newLimitOrder.setOrderId(createBinaryAsciiString());
		newLimitOrder.setOriginalOrderId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString)newLimitOrder.getOrderId(), id);
		BinaryArrayUtils.assign((BinaryAsciiString)newLimitOrder.getOriginalOrderId(), oldId);
		newLimitOrder.setSymbol(createStringBuilder().append(symbol));
		newLimitOrder.setQuantity(size);
		newLimitOrder.setSide(side);
		newLimitOrder.setTimeInForce(timeInForce);
		newLimitOrder.setLimitPrice(limitPrice);
		newLimitOrder.setOrderType(OrderType.LIMIT);
		return newLimitOrder;
	}

	@Override
	public OrderReplaceRequestInterface createCancelReplaceWithStopOrder(CharSequence oldId, CharSequence id, CharSequence symbol, @Decimal long size, Side side, TimeInForce timeInForce, @Decimal long stopPrice) {
		OrderReplaceRequestInterface newStopOrder = replaceOrderManager.getNew();
		newStopOrder.nullifyLimitPrice();
		newStopOrder.setOrderId(createBinaryAsciiString());
		newStopOrder.setOriginalOrderId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString)newStopOrder.getOrderId(), id);
		BinaryArrayUtils.assign((BinaryAsciiString)newStopOrder.getOriginalOrderId(), oldId);
		newStopOrder.setSymbol(createStringBuilder().append(symbol));
		newStopOrder.setQuantity(size);
		newStopOrder.setSide(side);
		newStopOrder.setTimeInForce(timeInForce);
		newStopOrder.setStopPrice(stopPrice);
		newStopOrder.setOrderType(OrderType.STOP);
		return newStopOrder;
	}

	@Override
	public OrderStatusRequestInterface createOrderStatusRequest(CharSequence requestId, CharSequence symbol) {
		OrderStatusRequest orderStatusRequest = orderStatusRequestManager.getNew();
		orderStatusRequest.setSymbol(createStringBuilder().append(symbol));
		orderStatusRequest.setRequestId(createBinaryAsciiString());
		BinaryArrayUtils.assign((BinaryAsciiString) orderStatusRequest.getRequestId(), requestId);
		return orderStatusRequest;
	}

	/**
	 * Rebuilds src's attribute list on dst from pooled attributes. If src has no attributes, dst
	 * is left untouched. An empty source list gives dst an empty pooled list.
	 */
	public void copyAttributes(TradeApiRequestInterface dst, TradeApiRequestInfo src) {
		if (src.hasAttributes()) {
			dst.setAttributes(createAttributesList());
			for (int i = 0; i < src.getAttributes().size(); i++) {
				CustomAttribute attribute = stringAttributeManager.getNew();
				// The key is handed over with setKey as it is, while the value text is written
				// into a container the attribute owns.
				attribute.setKey(src.getAttributes().get(i).getKey());

				// A recycled attribute may still hold a value container. It is reused in place
				// when its type is known, so no new string is taken from the pool.
				if (attribute.hasValue()) {
					if (attribute.getValue() instanceof StringBuilder) {
						((StringBuilder)attribute.getValue()).setLength(0);
						((StringBuilder)attribute.getValue()).append(src.getAttributes().get(i).getValue());
					} else if (attribute.getValue() instanceof MutableString) {
						((MutableString)attribute.getValue()).assign(src.getAttributes().get(i).getValue());
					} else if (attribute.getValue() instanceof BinaryAsciiString) {
						// A BinaryAsciiString can only hold ASCII text, so its content is checked
						// before assign. For example, a value containing an accented letter takes
						// the else branch.
						if (CharSequenceUtils.isAscii(src.getAttributes().get(i).getValue())) {
							((BinaryAsciiString)attribute.getValue()).assign(src.getAttributes().get(i).getValue());
						} else {
							// non-ASCII text cannot be held by a BinaryAsciiString, switch to a StringBuilder
							returnStringToPool(attribute.getValue());
							attribute.setValue(createStringBuilder().append(src.getAttributes().get(i).getValue()));
						}
					} else {
						// A value of any type other than the three pooled string types cannot be
						// refilled in place, so the copy stops with an exception.
						throw new IllegalArgumentException("Unknown string type in attribute");
					}

				} else {
					// A fresh attribute has no value container yet, so a pooled StringBuilder is
					// used, since it accepts any characters.
					attribute.setValue(createStringBuilder().append(src.getAttributes().get(i).getValue()));
				}
				dst.getAttributes().add(attribute);
			}
		}
	}

	/**
	 * Gives dst its own pooled container for each common field that src has, before copyFrom runs.
	 * Text fields get a StringBuilder and id fields a BinaryAsciiString, which are the types
	 * returnStringToPool knows how to hand back.
	 */
	private void allocateNewFields(OrderRequestInterface dst, OrderRequestInfo src) {
		if (src.hasSymbol()) {
			dst.setSymbol(createStringBuilder());
		}
		if (src.hasOrderId()) {
			dst.setOrderId(createBinaryAsciiString());
		}
		if (src.hasAccount()) {
			dst.setAccount(createStringBuilder());
		}
		if (src.hasTraderId()) {
			dst.setTraderId(createStringBuilder());
		}
		if (src.hasClearingAccount()) {
			dst.setClearingAccount(createStringBuilder());
		}
		if (src.hasTraderGroup()) {
			dst.setTraderGroup(createStringBuilder());
		}
	}

	/**
	 * The status request variant: instead of clearing account and trader group, it adds containers
	 * for the external order id and the request id.
	 */
	private void allocateNewFields(OrderStatusRequestInterface dst, OrderStatusRequestInfo src) {
		if (src.hasSymbol()) {
			dst.setSymbol(createStringBuilder());
		}
		if (src.hasOrderId()) {
			dst.setOrderId(createBinaryAsciiString());
		}
		if (src.hasAccount()) {
			dst.setAccount(createStringBuilder());
		}
		if (src.hasTraderId()) {
			dst.setTraderId(createStringBuilder());
		}
		if (src.hasExternalOrderId()) {
			dst.setExternalOrderId(createBinaryAsciiString());
		}
		if (src.hasRequestId()) {
			dst.setRequestId(createBinaryAsciiString());
		}
	}

	/**
	 * Dispatches on the runtime type. The casts are needed because overloads are chosen at compile
	 * time, and without them each call would pick this method again and recurse. Types not listed
	 * fall back to requestInfo.clone(), whose result is not taken from these pools.
	 */
	public TradeApiRequestInfo clone(TradeApiRequestInfo requestInfo) {
		if (requestInfo instanceof OrderCancelRequestInfo) {
			return clone((OrderCancelRequestInfo)requestInfo);
		}
		if (requestInfo instanceof OrderNewRequestInfo) {
			return clone((OrderNewRequestInfo)requestInfo);
		}
		if (requestInfo instanceof OrderReplaceRequestInfo) {
			return clone((OrderReplaceRequestInfo)requestInfo);
		}
		if (requestInfo instanceof OrderStatusRequestInfo) {
			return clone((OrderStatusRequestInfo)requestInfo);
		}
		if (requestInfo instanceof OrderMassStatusRequestInfo) {
			return clone((OrderMassStatusRequestInfo)requestInfo);
		}
		if (requestInfo instanceof OrderMassCancelRequestInfo) {
			return clone((OrderMassCancelRequestInfo)requestInfo);
		}
		return requestInfo.clone();
	}

	/**
	 * Pattern shared by every clone overload: take a message from the type's pool, allocate
	 * containers and copy the fields, then copy the attributes. Attributes come last so they are
	 * rebuilt as pooled objects after copyFrom has run.
	 */
	public OrderStatusRequestInterface clone(OrderStatusRequestInfo src) {
		OrderStatusRequestInterface dst = orderStatusRequestManager.getNew();
		copy(src, dst);
		copyAttributes(dst, src);
		return dst;
	}

	/**
	 * The correlation order id is not covered by allocateNewFields, so its container is added here
	 * before copyFrom.
	 */
	private void copy(OrderStatusRequestInfo src, OrderStatusRequestInterface dst) {
		allocateNewFields(dst, src);
		if (src.hasCorrelationOrderId()) {
			dst.setCorrelationOrderId(createStringBuilder());
		}
		dst.copyFrom(src);
	}

	public OrderCancelRequestInterface clone(OrderCancelRequestInfo src) {
		OrderCancelRequestInterface dst = cancelRequestManager.getNew();
		copy(src, dst);
		copyAttributes(dst, src);
		return dst;
	}

	/**
	 * Cancel requests add correlation id, request id, reason and external order id containers on
	 * top of the common order fields.
	 */
	private void copy(OrderCancelRequestInfo src, OrderCancelRequestInterface dst) {
		allocateNewFields(dst, src);
		if (src.hasCorrelationOrderId()) {
			dst.setCorrelationOrderId(createStringBuilder());
		}
		if (src.hasRequestId()) {
			dst.setRequestId(createBinaryAsciiString());
		}
		if (src.hasReason()) {
			dst.setReason(createStringBuilder());
		}
		if (src.hasExternalOrderId()) {
			dst.setExternalOrderId(createBinaryAsciiString());
		}
		dst.copyFrom(src);
	}

	public OrderNewRequestInterface clone(OrderNewRequestInfo src) {
		OrderNewRequestInterface dst = newOrderManager.getNew();
		copy(src, dst);
		copyAttributes(dst, src);
		return dst;
	}

	/**
	 * New orders add user data, parent order id and quote id containers, matching the fields that
	 * returnRequestToPool releases for OrderNewRequest.
	 */
	private void copy(OrderNewRequestInfo src, OrderNewRequestInterface dst) {
		allocateNewFields(dst, src);
		if (src.hasUserData()) {
			dst.setUserData(createStringBuilder());
		}
		if (src.hasParentOrderId()) {
			dst.setParentOrderId(createStringBuilder());
		}
		if (src.hasQuoteId()) {
			dst.setQuoteId(createBinaryAsciiString());
		}
		dst.copyFrom(src);
	}

	/**
	 * Replace requests add parent, original, quote, correlation and external order id containers.
	 * The original order id uses a BinaryAsciiString, like the other ids.
	 */
	private void copy(OrderReplaceRequestInfo src, OrderReplaceRequestInterface dst) {
		allocateNewFields(dst, src);
		if (src.hasParentOrderId()) {
			dst.setParentOrderId(createStringBuilder());
		}
		if (src.hasOriginalOrderId()) {
			dst.setOriginalOrderId(createBinaryAsciiString());
		}
		if (src.hasQuoteId()) {
			dst.setQuoteId(createBinaryAsciiString());
		}
		if (src.hasCorrelationOrderId()) {
			dst.setCorrelationOrderId(createStringBuilder());
		}
		if (src.hasExternalOrderId()) {
			dst.setExternalOrderId(createBinaryAsciiString());
		}
		dst.copyFrom(src);
	}

	public OrderReplaceRequestInterface clone(OrderReplaceRequestInfo src) {
		OrderReplaceRequestInterface dst = replaceOrderManager.getNew();
		copy(src, dst);
		copyAttributes(dst, src);
		return dst;
	}

	public OrderMassStatusRequestInterface clone(OrderMassStatusRequestInfo src) {
		OrderMassStatusRequestInterface dst = orderMassStatusRequestManager.getNew();
		copy(src, dst);
		copyAttributes(dst, src);
		return dst;
	}

	/**
	 * Mass status requests do not go through allocateNewFields and only allocate symbol, account
	 * and trader id.
	 */
	private void copy(OrderMassStatusRequestInfo src, OrderMassStatusRequestInterface dst) {
		if (src.hasSymbol()) {
			dst.setSymbol(createStringBuilder());
		}
		if (src.hasAccount()) {
			dst.setAccount(createStringBuilder());
		}
		if (src.hasTraderId()) {
			dst.setTraderId(createStringBuilder());
		}

		dst.copyFrom(src);
	}

	public OrderMassCancelRequestInterface clone(OrderMassCancelRequestInfo src) {
		OrderMassCancelRequestInterface dst = orderMassCancelRequestManager.getNew();
		copy(src, dst);
		copyAttributes(dst, src);
		return dst;
	}

	/**
	 * Mass cancel requests allocate the same three text fields as mass status, plus a reason and a
	 * request id.
	 */
	private void copy(OrderMassCancelRequestInfo src, OrderMassCancelRequestInterface dst) {
		if (src.hasSymbol()) {
			dst.setSymbol(createStringBuilder());
		}
		if (src.hasAccount()) {
			dst.setAccount(createStringBuilder());
		}
		if (src.hasTraderId()) {
			dst.setTraderId(createStringBuilder());
		}
		if (src.hasReason()) {
			dst.setReason(createStringBuilder());
		}
		if (src.hasRequestId()) {
			dst.setRequestId(createBinaryAsciiString());
		}

		dst.copyFrom(src);
	}

	@Override
	public void returnRequestToPool(TradeApiRequestInfo request) {
		if (request instanceof OrderRequestInfo) {
			returnCommonFields((OrderRequestInfo)request);
			returnAttributes(request);
			if (request instanceof OrderNewRequest) {
				OrderNewRequest castedOrder = (OrderNewRequest)request;
				if (castedOrder.hasUserData()) {
					returnStringToPool(castedOrder.getUserData());
				}
				if (castedOrder.hasParentOrderId()) {
					returnStringToPool(castedOrder.getParentOrderId());
				}
				if (castedOrder.hasQuoteId()) {
					returnStringToPool(castedOrder.getQuoteId());
				}
				castedOrder.nullify();
				newOrderManager.delete(castedOrder);
			} else if (request instanceof OrderReplaceRequest) {
				OrderReplaceRequest castedOrder = (OrderReplaceRequest)request;
				if (castedOrder.hasParentOrderId()) {
					returnStringToPool(castedOrder.getParentOrderId());
				}
				if (castedOrder.hasOriginalOrderId()) {
					returnStringToPool(castedOrder.getOriginalOrderId());
				}
				if (castedOrder.hasQuoteId()) {
					returnStringToPool(castedOrder.getQuoteId());
				}
				if (castedOrder.hasCorrelationOrderId()) {
					returnStringToPool(castedOrder.getCorrelationOrderId());
				}
				if (castedOrder.hasExternalOrderId()) {
					returnStringToPool(castedOrder.getExternalOrderId());
				}
				castedOrder.nullify();
				replaceOrderManager.delete(castedOrder);
			} else if (request instanceof OrderCancelRequest) {
				OrderCancelRequest cancelRequest = (OrderCancelRequest)request;
				if (cancelRequest.hasCorrelationOrderId()) {
					returnStringToPool(cancelRequest.getCorrelationOrderId());
				}
				if (cancelRequest.hasRequestId()) {
					returnStringToPool(cancelRequest.getRequestId());
				}
				if (cancelRequest.hasReason()) {
					returnStringToPool(cancelRequest.getReason());
				}
				if (cancelRequest.hasExternalOrderId()) {
					returnStringToPool(cancelRequest.getExternalOrderId());
				}
				cancelRequest.nullify();
				cancelRequestManager.delete(cancelRequest);
			} else {
				// This throws after the common fields and attributes have already gone back to
				// their pools, so those objects are released even though the request itself is
				// not.
				throw new IllegalArgumentException("Returning unknown request to pool");
			}
		} else if (request instanceof OrderStatusRequest) {
			// This branch releases the status request's own field set, including the symbol and
			// order id, because it does not go through returnCommonFields.
			OrderStatusRequest orderStatusRequest = (OrderStatusRequest)request;
			if (orderStatusRequest.hasSymbol()) {
				returnStringToPool(orderStatusRequest.getSymbol());
			}
			if (orderStatusRequest.hasRequestId()) {
				returnStringToPool(orderStatusRequest.getRequestId());
			}
			if (orderStatusRequest.hasOrderId()) {
				returnStringToPool(orderStatusRequest.getOrderId());
			}
			if (orderStatusRequest.hasAccount()) {
				returnStringToPool(orderStatusRequest.getAccount());
			}
			if (orderStatusRequest.hasTraderId()) {
				returnStringToPool(orderStatusRequest.getTraderId());
			}
			if (orderStatusRequest.hasExternalOrderId()) {
				returnStringToPool(orderStatusRequest.getExternalOrderId());
			}
			if (orderStatusRequest.hasCorrelationOrderId()) {
				returnStringToPool(orderStatusRequest.getCorrelationOrderId());
			}
			returnAttributes(orderStatusRequest);
			orderStatusRequest.nullify();
			orderStatusRequestManager.delete(orderStatusRequest);
		} else if (request instanceof OrderMassStatusRequest) {
			OrderMassStatusRequest orderMassStatusRequest = (OrderMassStatusRequest)request;
			if (orderMassStatusRequest.hasSymbol()) {
				returnStringToPool(orderMassStatusRequest.getSymbol());
			}
			if (orderMassStatusRequest.hasAccount()) {
				returnStringToPool(orderMassStatusRequest.getAccount());
			}
			if (orderMassStatusRequest.hasTraderId()) {
				returnStringToPool(orderMassStatusRequest.getTraderId());
			}
			// Attributes are released after the string fields, then the request is nullified and
			// put back, which is the same order the other branches use.
			returnAttributes(orderMassStatusRequest);
			orderMassStatusRequest.nullify();
			orderMassStatusRequestManager.delete(orderMassStatusRequest);
		} else if (request instanceof OrderMassCancelRequest) {
			OrderMassCancelRequest orderMassCancelRequest = (OrderMassCancelRequest)request;
			if (orderMassCancelRequest.hasSymbol()) {
				returnStringToPool(orderMassCancelRequest.getSymbol());
			}
			if (orderMassCancelRequest.hasAccount()) {
				returnStringToPool(orderMassCancelRequest.getAccount());
			}
			if (orderMassCancelRequest.hasTraderId()) {
				returnStringToPool(orderMassCancelRequest.getTraderId());
			}
			if (orderMassCancelRequest.hasReason()) {
				returnStringToPool(orderMassCancelRequest.getReason());
			}
			if (orderMassCancelRequest.hasRequestId()) {
				returnStringToPool(orderMassCancelRequest.getRequestId());
			}
			returnAttributes(orderMassCancelRequest);
			orderMassCancelRequest.nullify();
			orderMassCancelRequestManager.delete(orderMassCancelRequest);
		} else {
			// Any request type not listed above is rejected, and none of its fields are returned
			// to a pool.
			throw new IllegalArgumentException("Returning unknown request to pool");
		}
	}

	/**
	 * Returns each attribute to the attribute pool, then empties the list before pooling it, so
	 * the list does not keep references to attributes that are now free.
	 */
	private void returnAttributes(TradeApiRequestInfo request) {
		if (request.hasAttributes()) {
			for (int i = 0; i < request.getAttributes().size(); i++) {
				stringAttributeManager.delete((CustomAttribute) request.getAttributes().get(i));
			}
			((ObjectArrayList<CustomAttributeInfo>) request.getAttributes()).clear();
			attributeListManager.delete((ObjectArrayList<CustomAttributeInfo>) request.getAttributes());
		}
	}

	/**
	 * Releases the six fields shared by new, replace and cancel requests, matching the set that
	 * allocateNewFields(OrderRequestInterface, ...) creates.
	 */
	private void returnCommonFields(OrderRequestInfo request) {
		if (request.hasSymbol()) {
			returnStringToPool(request.getSymbol());
		}
		if (request.hasOrderId()) {
			returnStringToPool(request.getOrderId());
		}
		if (request.hasAccount()) {
			returnStringToPool(request.getAccount());
		}
		if (request.hasTraderId()) {
			returnStringToPool(request.getTraderId());
		}
		if (request.hasClearingAccount()) {
			returnStringToPool(request.getClearingAccount());
		}
		if (request.hasTraderGroup()) {
			returnStringToPool(request.getTraderGroup());
		}
	}

	/**
	 * Sums the total counts of five pools: new orders, replace orders, StringBuilders, cancel
	 * requests and BinaryAsciiStrings. For example, with 10 objects in each, it returns 50.
	 */
	public long getTotalNumberOfAllocatedObjects() {
		return newOrderManager.getTotalObjectsCount() + replaceOrderManager.getTotalObjectsCount() +
				stringBuilderManager.getTotalObjectsCount() + cancelRequestManager.getTotalObjectsCount() + binaryAsciiStringManager.getTotalObjectsCount();
	}

	/**
	 * Counts free objects across the same five pools as the total above, so subtracting this from
	 * the total gives the objects currently handed out from those pools.
	 */
	public long getNumberOfFreeAllocatedObjects() {
		return newOrderManager.getFreeObjectsCount() + replaceOrderManager.getFreeObjectsCount() +
				stringBuilderManager.getFreeObjectsCount() + cancelRequestManager.getFreeObjectsCount() +
				binaryAsciiStringManager.getFreeObjectsCount();
	}
}
