/*
 * Callbacks for one cloud operation: its start, failure with a reason, and finish.
 */
package app.cloud;

public interface CloudCallback {
	void onStarted();

	void onFailed(String reason);

	void onFinished();
}
