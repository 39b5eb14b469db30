// Stand-in for the outside package lansaren.qsrv.hf.pub (not served by any registry): the common type of message records, accepted by copyFrom.
package lansaren.qsrv.hf.pub;

public interface RecordInfo {
}
