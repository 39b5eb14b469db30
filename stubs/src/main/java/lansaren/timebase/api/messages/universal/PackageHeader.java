// Stand-in for the outside package lansaren.timebase.api.messages.universal (not served by any registry): a market message carrying a list of book entries.
package lansaren.timebase.api.messages.universal;

import lansaren.qsrv.hf.pub.RecordInfo;
import lansaren.timebase.api.messages.MarketMessage;
import lansaren.util.collections.generated.ObjectArrayList;

/**
 * Entries and package type are null until set. copyFrom replaces the entry list with a new list of
 * copies (entry.clone()), so the copy shares no entry or string with its source.
 */
public class PackageHeader extends MarketMessage implements PackageHeaderInterface {
    protected ObjectArrayList<BaseEntryInfo> entries;
    protected PackageType packageType;

    @Override
    public ObjectArrayList<BaseEntryInfo> getEntries() {
        return entries;
    }

    @Override
    public boolean hasEntries() {
        return entries != null;
    }

    @Override
    public void setEntries(ObjectArrayList<BaseEntryInfo> value) {
        entries = value;
    }

    @Override
    public void nullifyEntries() {
        entries = null;
    }

    @Override
    public PackageType getPackageType() {
        return packageType;
    }

    @Override
    public boolean hasPackageType() {
        return packageType != null;
    }

    @Override
    public void setPackageType(PackageType value) {
        packageType = value;
    }

    @Override
    public void nullify() {
        super.nullify();
        entries = null;
        packageType = null;
    }

    /** Unsets every field and returns this header. */
    public PackageHeader reset() {
        nullify();
        return this;
    }

    @Override
    public PackageHeader copyFrom(RecordInfo template) {
        super.copyFrom(template);
        if (template instanceof PackageHeaderInfo) {
            PackageHeaderInfo source = (PackageHeaderInfo) template;
            packageType = source.getPackageType();
            if (source.hasEntries()) {
                ObjectArrayList<BaseEntryInfo> copy = new ObjectArrayList<>();
                for (int i = 0; i < source.getEntries().size(); i++) {
                    BaseEntryInfo entry = source.getEntries().get(i);
                    copy.add(entry == null ? null : entry.clone());
                }
                entries = copy;
            } else {
                entries = null;
            }
        }
        return this;
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        super.toString(sb);
        if (hasPackageType()) {
            sb.append(" packageType=").append(packageType);
        }
        if (hasEntries()) {
            sb.append(" entries=[");
            for (int i = 0; i < entries.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                BaseEntryInfo entry = entries.get(i);
                if (entry == null) {
                    sb.append("null");
                } else {
                    entry.toString(sb);
                }
            }
            sb.append(']');
        }
        return sb;
    }

    @Override
    public PackageHeader clone() {
        return new PackageHeader().copyFrom(this);
    }
}
