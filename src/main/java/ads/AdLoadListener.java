/*
 * Single callback fired once an ad has finished loading.
 */
package ads;

public interface AdLoadListener {
    void onAdLoaded();
}
