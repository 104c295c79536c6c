/*
 * A checked exception carrying only a message, thrown for a version answer that cannot be parsed.
 */
package versioncheck;

/**
 * A version check that got an answer it could not use.
 */
public class VersionCheckException extends Exception {
    public VersionCheckException(String message) {
        super(message);
    }
}
