/*
 * Returns one fixed drawable resource id, whatever context is passed.
 */
package ui;

import android.content.Context;

import com.solsalia.callrecorder.R;

/**
 * The picture shown for a recording without a contact photo.
 */
public class ContactDefaults {
    public static int getDefaultIcon(Context context) {
        return R.drawable.ic_person_40dp;
    }
}
