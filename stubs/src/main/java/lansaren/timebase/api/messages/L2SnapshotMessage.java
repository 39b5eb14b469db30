// Stand-in for the outside package lansaren.timebase.api.messages (not served by any registry): legacy snapshot of one book side, ten numbered levels.
package lansaren.timebase.api.messages;

/**
 * One side (isAsk) of an exchange book. Unset levels have NaN price and size and
 * Integer.MIN_VALUE order count.
 */
public class L2SnapshotMessage extends MarketMessage {
    private boolean isAsk;
    private long exchangeId = Long.MIN_VALUE;
    private double price0 = Double.NaN;
    private double size0 = Double.NaN;
    private int numOfOrders0 = Integer.MIN_VALUE;
    private double price1 = Double.NaN;
    private double size1 = Double.NaN;
    private int numOfOrders1 = Integer.MIN_VALUE;
    private double price2 = Double.NaN;
    private double size2 = Double.NaN;
    private int numOfOrders2 = Integer.MIN_VALUE;
    private double price3 = Double.NaN;
    private double size3 = Double.NaN;
    private int numOfOrders3 = Integer.MIN_VALUE;
    private double price4 = Double.NaN;
    private double size4 = Double.NaN;
    private int numOfOrders4 = Integer.MIN_VALUE;
    private double price5 = Double.NaN;
    private double size5 = Double.NaN;
    private int numOfOrders5 = Integer.MIN_VALUE;
    private double price6 = Double.NaN;
    private double size6 = Double.NaN;
    private int numOfOrders6 = Integer.MIN_VALUE;
    private double price7 = Double.NaN;
    private double size7 = Double.NaN;
    private int numOfOrders7 = Integer.MIN_VALUE;
    private double price8 = Double.NaN;
    private double size8 = Double.NaN;
    private int numOfOrders8 = Integer.MIN_VALUE;
    private double price9 = Double.NaN;
    private double size9 = Double.NaN;
    private int numOfOrders9 = Integer.MIN_VALUE;

    public boolean isAsk() {
        return isAsk;
    }

    public void setIsAsk(boolean value) {
        isAsk = value;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public double getPrice0() {
        return price0;
    }

    public void setPrice0(double value) {
        price0 = value;
    }

    public double getSize0() {
        return size0;
    }

    public void setSize0(double value) {
        size0 = value;
    }

    public int getNumOfOrders0() {
        return numOfOrders0;
    }

    public void setNumOfOrders0(int value) {
        numOfOrders0 = value;
    }

    public double getPrice1() {
        return price1;
    }

    public void setPrice1(double value) {
        price1 = value;
    }

    public double getSize1() {
        return size1;
    }

    public void setSize1(double value) {
        size1 = value;
    }

    public int getNumOfOrders1() {
        return numOfOrders1;
    }

    public void setNumOfOrders1(int value) {
        numOfOrders1 = value;
    }

    public double getPrice2() {
        return price2;
    }

    public void setPrice2(double value) {
        price2 = value;
    }

    public double getSize2() {
        return size2;
    }

    public void setSize2(double value) {
        size2 = value;
    }

    public int getNumOfOrders2() {
        return numOfOrders2;
    }

    public void setNumOfOrders2(int value) {
        numOfOrders2 = value;
    }

    public double getPrice3() {
        return price3;
    }

    public void setPrice3(double value) {
        price3 = value;
    }

    public double getSize3() {
        return size3;
    }

    public void setSize3(double value) {
        size3 = value;
    }

    public int getNumOfOrders3() {
        return numOfOrders3;
    }

    public void setNumOfOrders3(int value) {
        numOfOrders3 = value;
    }

    public double getPrice4() {
        return price4;
    }

    public void setPrice4(double value) {
        price4 = value;
    }

    public double getSize4() {
        return size4;
    }

    public void setSize4(double value) {
        size4 = value;
    }

    public int getNumOfOrders4() {
        return numOfOrders4;
    }

    public void setNumOfOrders4(int value) {
        numOfOrders4 = value;
    }

    public double getPrice5() {
        return price5;
    }

    public void setPrice5(double value) {
        price5 = value;
    }

    public double getSize5() {
        return size5;
    }

    public void setSize5(double value) {
        size5 = value;
    }

    public int getNumOfOrders5() {
        return numOfOrders5;
    }

    public void setNumOfOrders5(int value) {
        numOfOrders5 = value;
    }

    public double getPrice6() {
        return price6;
    }

    public void setPrice6(double value) {
        price6 = value;
    }

    public double getSize6() {
        return size6;
    }

    public void setSize6(double value) {
        size6 = value;
    }

    public int getNumOfOrders6() {
        return numOfOrders6;
    }

    public void setNumOfOrders6(int value) {
        numOfOrders6 = value;
    }

    public double getPrice7() {
        return price7;
    }

    public void setPrice7(double value) {
        price7 = value;
    }

    public double getSize7() {
        return size7;
    }

    public void setSize7(double value) {
        size7 = value;
    }

    public int getNumOfOrders7() {
        return numOfOrders7;
    }

    public void setNumOfOrders7(int value) {
        numOfOrders7 = value;
    }

    public double getPrice8() {
        return price8;
    }

    public void setPrice8(double value) {
        price8 = value;
    }

    public double getSize8() {
        return size8;
    }

    public void setSize8(double value) {
        size8 = value;
    }

    public int getNumOfOrders8() {
        return numOfOrders8;
    }

    public void setNumOfOrders8(int value) {
        numOfOrders8 = value;
    }

    public double getPrice9() {
        return price9;
    }

    public void setPrice9(double value) {
        price9 = value;
    }

    public double getSize9() {
        return size9;
    }

    public void setSize9(double value) {
        size9 = value;
    }

    public int getNumOfOrders9() {
        return numOfOrders9;
    }

    public void setNumOfOrders9(int value) {
        numOfOrders9 = value;
    }
}
