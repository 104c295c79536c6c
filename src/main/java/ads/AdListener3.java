/*
 * Every event has an empty default body, so a listener implements only the events it handles.
 */
package ads;

/**
 * Events of a rewarded ad made by AdFactory.createAdLoader; a listener overrides those it needs.
 */
public interface AdListener3 {
    default void onLoadStarted() {}

    default void onAdLoaded() {}

    default void onAdFailed() {}

    default void onAdShown() {}

    default void onRewardEarned() {}

    default void onAdDismissed() {}
}
