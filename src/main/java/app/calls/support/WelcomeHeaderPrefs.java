/*
 * Reads and writes one boolean preference per welcome header, keyed by the header id placed after
 * a fixed prefix and defaulting to shown (true) when nothing is stored; for example id 2 uses the
 * key welcom_header2.
 */
package app.calls.support;

import android.content.Context;

import com.solsalia.callrecordercore.ServiceUtil;

import java.util.HashMap;

public abstract class WelcomeHeaderPrefs {

	public static final Integer HEADER_ONE = 1;
	public static final Integer HEADER_TWO = 2;
	public static final Integer HEADER_THREE = 3;
	private static HashMap cache = new HashMap();

	public static boolean isWelcomeHeaderShown(Context context, int headerId) {
		return ServiceUtil.getBooleanPref(context,
				String.format("welcom_header%d", headerId), true);
	}

	public static void setWelcomeHeaderShown(Context context, int headerId,
			boolean shown) {
		ServiceUtil.putBooleanPref(context,
				String.format("welcom_header%d", headerId), shown);
	}
}
