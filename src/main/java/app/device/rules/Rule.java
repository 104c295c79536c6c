/*
 * A single yes/no test over a DeviceInfo; the field rules and the AND/OR combinators implement it,
 * so rules can be nested freely.
 */
package app.device.rules;

public interface Rule {
    boolean matches(DeviceInfo deviceInfo);
}
