/*
 * Single callback telling the host that its native ad is ready.
 */
package ads;

/**
 * Implemented by the activity that shows a native ad (NativeAdManager casts its activity to it).
 */
public interface AdListener2 {
    void onNativeAdLoaded();
}
