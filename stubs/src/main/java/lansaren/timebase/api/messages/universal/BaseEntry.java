// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): base class of the entries of a package.
package lansaren.timebase.api.messages.universal;

public abstract class BaseEntry implements BaseEntryInfo {
    private long contractId = Long.MIN_VALUE;
    private long exchangeId = Long.MIN_VALUE;
    private Boolean isImplied;

    @Override
    public long getContractId() {
        return contractId;
    }

    @Override
    public boolean hasContractId() {
        return contractId != Long.MIN_VALUE;
    }

    public void setContractId(long value) {
        contractId = value;
    }

    public void nullifyContractId() {
        contractId = Long.MIN_VALUE;
    }

    @Override
    public long getExchangeId() {
        return exchangeId;
    }

    @Override
    public boolean hasExchangeId() {
        return exchangeId != Long.MIN_VALUE;
    }

    public void setExchangeId(long value) {
        exchangeId = value;
    }

    public void nullifyExchangeId() {
        exchangeId = Long.MIN_VALUE;
    }

    @Override
    public boolean isImplied() {
        return isImplied != null && isImplied;
    }

    @Override
    public boolean hasIsImplied() {
        return isImplied != null;
    }

    public void setIsImplied(boolean value) {
        isImplied = value;
    }

    public void nullifyIsImplied() {
        isImplied = null;
    }

    @Override
    public abstract BaseEntry clone();

    @Override
    public StringBuilder toString(StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        if (contractId != Long.MIN_VALUE) {
            sb.append(" contractId=").append(contractId);
        }
        if (exchangeId != Long.MIN_VALUE) {
            sb.append(" exchangeId=").append(exchangeId);
        }
        if (isImplied != null) {
            sb.append(" isImplied=").append(isImplied);
        }
        return sb;
    }

    protected void copyBaseFrom(BaseEntryInfo source) {
        contractId = source.getContractId();
        exchangeId = source.getExchangeId();
        isImplied = source.hasIsImplied() ? Boolean.valueOf(source.isImplied()) : null;
    }

    /** A new StringBuilder with the same characters, or null for null. */
    protected static CharSequence copyOf(CharSequence value) {
        return value == null ? null : new StringBuilder(value);
    }
}
