// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that a cancel request was rejected.
package lansaren.timebase.api.messages.trade;

public class OrderCancelRejectEvent extends OrderEvent implements OrderCancelRejectEventInterface {
    private CharSequence requestId;
    private CharSequence reason;
    private int vendorRejectCode = Integer.MIN_VALUE;
    private int lansarenRejectCode = Integer.MIN_VALUE;

    @Override
    public CharSequence getRequestId() {
        return requestId;
    }

    @Override
    public boolean hasRequestId() {
        return requestId != null;
    }

    @Override
    public void setRequestId(CharSequence value) {
        requestId = value;
    }

    @Override
    public CharSequence getReason() {
        return reason;
    }

    @Override
    public boolean hasReason() {
        return reason != null;
    }

    @Override
    public void setReason(CharSequence value) {
        reason = value;
    }

    @Override
    public int getVendorRejectCode() {
        return vendorRejectCode;
    }

    @Override
    public void setVendorRejectCode(int value) {
        vendorRejectCode = value;
    }

    @Override
    public int getLansarenRejectCode() {
        return lansarenRejectCode;
    }

    @Override
    public void setLansarenRejectCode(int value) {
        lansarenRejectCode = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        requestId = null;
        reason = null;
        vendorRejectCode = Integer.MIN_VALUE;
        lansarenRejectCode = Integer.MIN_VALUE;
    }

    @Override
    public OrderCancelRejectEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderCancelRejectEventInfo) {
            OrderCancelRejectEventInfo s = (OrderCancelRejectEventInfo) source;
            requestId = copyText(requestId, s.getRequestId());
            reason = copyText(reason, s.getReason());
            vendorRejectCode = s.getVendorRejectCode();
            lansarenRejectCode = s.getLansarenRejectCode();
        } else {
            requestId = null;
            reason = null;
            vendorRejectCode = Integer.MIN_VALUE;
            lansarenRejectCode = Integer.MIN_VALUE;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasRequestId()) {
            sb.append(" requestId=").append(requestId);
        }
        if (hasReason()) {
            sb.append(" reason=").append(reason);
        }
        if (vendorRejectCode != Integer.MIN_VALUE) {
            sb.append(" vendorRejectCode=").append(vendorRejectCode);
        }
        if (lansarenRejectCode != Integer.MIN_VALUE) {
            sb.append(" lansarenRejectCode=").append(lansarenRejectCode);
        }
        return sb;
    }

    @Override
    public OrderCancelRejectEvent clone() {
        return new OrderCancelRejectEvent().copyFrom(this);
    }
}
