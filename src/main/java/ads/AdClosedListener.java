/*
 * Single callback fired when an ad has been closed.
 */
package ads;

public interface AdClosedListener {
    void onAdClosed();
}
