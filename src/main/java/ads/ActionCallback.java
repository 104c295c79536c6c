/*
 * Single callback run once the unlocked action has finished.
 */
package ads;

/**
 * Told when the action that a rewarded ad unlocks is done (CallSettings.showProgressDialog).
 */
public interface ActionCallback {
    void onCompleted();
}
