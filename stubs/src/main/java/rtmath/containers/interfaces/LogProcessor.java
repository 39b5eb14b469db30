// Stand-in for the outside package rtmath.containers.interfaces (not served by any registry): receives log events.
package rtmath.containers.interfaces;

@FunctionalInterface
public interface LogProcessor {
    void onLogEvent(Object sender, Severity severity, Throwable throwable, CharSequence text);
}
