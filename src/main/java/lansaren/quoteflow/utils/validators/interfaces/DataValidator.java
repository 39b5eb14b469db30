/*
 * Declares a loggable contract for components that receive package header messages through one
 * method.
 */
package lansaren.quoteflow.utils.validators.interfaces;

import lansaren.timebase.api.messages.universal.PackageHeaderInfo;

import rtmath.containers.interfaces.Loggable;

public interface DataValidator extends Loggable {
    void sendPackage(PackageHeaderInfo packageHeaderInfo);
}
