// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): the level of a log event.
package rtmath.containers.interfaces;

public enum Severity {
    INFO,
    WARNING,
    ERROR
}
