/*
 * Single callback fired when an ad has failed.
 */
package ads;

public interface AdFailureListener {
    void onAdFailed();
}
