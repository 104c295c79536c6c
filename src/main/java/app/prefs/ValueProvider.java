/*
 * Declares one method that returns an integer code for an implementer.
 */
package app.prefs;

public interface ValueProvider {
    public int getCode();
}
