// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): something that sends its log events to a LogProcessor.
package rtmath.containers.interfaces;

public interface Loggable {
    void setLogger(LogProcessor logger);
}
