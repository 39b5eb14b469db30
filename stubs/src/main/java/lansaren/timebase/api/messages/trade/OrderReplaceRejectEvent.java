// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): event that a replace request was rejected.
package lansaren.timebase.api.messages.trade;

public class OrderReplaceRejectEvent extends OrderEvent implements OrderReplaceRejectEventInterface {
    private CharSequence originalOrderId;
    private CharSequence reason;
    private int vendorRejectCode = Integer.MIN_VALUE;
    private int lansarenRejectCode = Integer.MIN_VALUE;

    @Override
    public CharSequence getOriginalOrderId() {
        return originalOrderId;
    }

    @Override
    public boolean hasOriginalOrderId() {
        return originalOrderId != null;
    }

    @Override
    public void setOriginalOrderId(CharSequence value) {
        originalOrderId = value;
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
        originalOrderId = null;
        reason = null;
        vendorRejectCode = Integer.MIN_VALUE;
        lansarenRejectCode = Integer.MIN_VALUE;
    }

    @Override
    public OrderReplaceRejectEvent copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderReplaceRejectEventInfo) {
            OrderReplaceRejectEventInfo s = (OrderReplaceRejectEventInfo) source;
            originalOrderId = copyText(originalOrderId, s.getOriginalOrderId());
            reason = copyText(reason, s.getReason());
            vendorRejectCode = s.getVendorRejectCode();
            lansarenRejectCode = s.getLansarenRejectCode();
        } else {
            originalOrderId = null;
            reason = null;
            vendorRejectCode = Integer.MIN_VALUE;
            lansarenRejectCode = Integer.MIN_VALUE;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasOriginalOrderId()) {
            sb.append(" originalOrderId=").append(originalOrderId);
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
    public OrderReplaceRejectEvent clone() {
        return new OrderReplaceRejectEvent().copyFrom(this);
    }
}
