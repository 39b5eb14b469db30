// Stand-in for the outside package lansaren.timebase.api.messages.trade (not served by any registry): a request for a new order.
package lansaren.timebase.api.messages.trade;

public class OrderNewRequest extends OrderEntryRequest implements OrderNewRequestInterface {
    private CharSequence userData;

    @Override
    public CharSequence getUserData() {
        return userData;
    }

    @Override
    public boolean hasUserData() {
        return userData != null;
    }

    @Override
    public void setUserData(CharSequence value) {
        userData = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        userData = null;
    }

    @Override
    public OrderNewRequest copyFrom(TradeApiMessageInfo source) {
        super.copyFrom(source);
        if (source instanceof OrderNewRequestInfo) {
            OrderNewRequestInfo s = (OrderNewRequestInfo) source;
            userData = copyText(userData, s.getUserData());
        } else {
            userData = null;
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasUserData()) {
            sb.append(" userData=").append(userData);
        }
        return sb;
    }

    @Override
    public OrderNewRequest clone() {
        return new OrderNewRequest().copyFrom(this);
    }
}
