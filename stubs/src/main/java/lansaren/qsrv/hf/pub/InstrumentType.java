// Stand-in for the outside package lansaren.qsrv.hf.pub (not served by any registry): the kind of instrument a message is about.
package lansaren.qsrv.hf.pub;

public enum InstrumentType {
    CUSTOM
}
