/*
 * Unchecked, so callers need not declare it; it always carries the same fixed message.
 */
package app.errors;

/**
 * Thrown by AdFactory.createNativeAd where no native ad is available.
 */
public class UnsupportedAdException extends RuntimeException {
    public UnsupportedAdException() {
        super("Native ads are not supported on this device");
    }
}
