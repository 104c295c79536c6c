/*
 * Extends the default app config with a priority of 1 and a fixed store link for the app listing.
 */
package app.calls.support;

public class AppStorePromo extends DefaultAppConfig {

	@Override
	public int getPriority() {
		return 1;
	}

	public String getStoreUrl() {
		return "http://apps.samsung.com/appquery/appDetail.as?appId=com.solsalia.callrecorder";
	}
}
