/*
 * Per-quote record of order state attached to order book quotes: ownership, order flags, time in
 * force, expiry, custom attributes, fill statistics and routing ids. Instances are reused. The
 * constructor sets only ownership and the fill fields, and init overwrites the rest in place.
 */
package lansaren.quoteflow.trading;

import com.epam.deltix.dfp.Decimal;

import lansaren.timebase.api.messages.trade.CustomAttributeInfo;
import lansaren.timebase.api.messages.trade.TimeInForce;
import lansaren.util.collections.generated.ObjectArrayList;

import rtmath.containers.BinaryAsciiString;

class OrderExtension {
    public boolean isOrderMy;
    public boolean isStopLimit;
    public TimeInForce timeInForce = null;
    public ObjectArrayList<CustomAttributeInfo> attributes = null;
    public long expireTime;
    /**
     * Decimal-annotated longs hold encoded decimal values; compute and compare them with
     * Decimal64Utils, not with plain long arithmetic.
     */
    @Decimal public long averagePrice;
    @Decimal public long filledSize;
    @Decimal public long secondaryPrice;
    public boolean isPostOnly;
    /**
     * Declared as CharSequence but must remain a BinaryAsciiString, because init casts it before
     * assigning.
     */
    public CharSequence clientOrderId = new BinaryAsciiString();
    public BinaryAsciiString traderId = new BinaryAsciiString();
    public long senderId;
    public long targetId;

    public OrderExtension(boolean isOrderMy, @Decimal long averagePrice, @Decimal long filledSize) {
        this.isOrderMy = isOrderMy;
        this.averagePrice = averagePrice;
        this.filledSize = filledSize;
    }

    /**
     * Reinitialises an existing extension. _clientOrderId is copied into clientOrderId, strings go
     * into the existing buffers, isPostOnly is reset to false and attributes set to null.
     */
    public void init(boolean _isOrderMy, boolean _isStopLimit, long _expireTime, @Decimal long _averagePrice,
                     @Decimal long _filledSize, @Decimal long _secondaryPrice, long _targetId, long _senderId,
                     CharSequence _clientOrderId, CharSequence _traderId, TimeInForce _timeInForce)
    {
        this.isOrderMy = _isOrderMy;
        this.isStopLimit = _isStopLimit;
        this.expireTime = _expireTime;
        this.averagePrice = _averagePrice;
        this.filledSize = _filledSize;
        this.secondaryPrice = _secondaryPrice;
        this.targetId = _targetId;
        this.senderId = _senderId;
        ((BinaryAsciiString)this.clientOrderId).assign(_clientOrderId);
        this.traderId.assign(_traderId);
        this.isPostOnly = false;
        this.timeInForce = _timeInForce;
        // Because attributes is left null, a caller that needs custom attributes must attach a
        // list after calling init.
        this.attributes = null;
    }
}
