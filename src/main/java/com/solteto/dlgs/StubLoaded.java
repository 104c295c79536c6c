/*
 * Shows a one-time, non-cancelable alert dialog with two buttons, then restyles its title, message
 * and buttons with an asset font and a text color. A boolean in private SharedPreferences controls
 * it: showDownloadPrompt reads it with a default of true, and disablePrompt writes false so later
 * calls skip the dialog.
 */
package com.solteto.dlgs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Class to show stub loaded dialog with fonts and color.
 */
public class StubLoaded {

    /**
     * Both methods use this preferences file and key, so disablePrompt only takes effect while
     * they stay the same.
     */
    private static final String NAME = "";
    private static final String FLAG = ""; // to remember telegram prompt shown
    /**
     * Loaded from the app's assets each time the dialog is shown.
     */
    private static final String FONT = "fonts/myfont.ttf";//custom font file name

    // stops the download prompt from showing again
    public static void disablePrompt(Context c) {
        // commit writes synchronously, so a showDownloadPrompt call right afterwards already reads
        // false.
        c.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(FLAG, false).commit();
    }

    /**
     * Always returns true, so the dialog text is always black.
     */
    public static boolean isTextDark(){
        return true;
    }

    // Dlg on Stub loaded
    public static void showDownloadPrompt(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // check whether dialog shown previously
        boolean notShown = prefs.getBoolean(FLAG, true);
        // Nothing in this class sets the flag back to true.
        if (notShown) {
            String dialogTextColor = "#FFFFFF";
            if (isTextDark()) dialogTextColor = "#000000";
            AlertDialog myAlert = new AlertDialog.Builder(context).create();
            myAlert.setTitle("\u2605 modded by ExampleCrew \u2605 ");
            myAlert.setMessage("\nDo you want to download more mods from our telegram channel ?");
            myAlert.setCancelable(false);
            myAlert.setButton(AlertDialog.BUTTON_POSITIVE, "No thanks", new NoThanksListener((context)));
            myAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "Join Now \u2764\ufe0f", new JoinChannelListener(context));
            // AlertDialog builds its views when shown, so the findViewById calls below must come
            // after show().
            myAlert.show();
            // apply custom font and text color
            TextView message = (TextView) myAlert.findViewById(android.R.id.message);
            Typeface myfont = Typeface.createFromAsset(context.getAssets(), FONT);
            message.setTypeface(myfont, Typeface.NORMAL);
            message.setTextColor(Color.parseColor(dialogTextColor));
            // The title id is looked up by name because it is not in android.R.id.
            int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");
            TextView alertTitle = (TextView) myAlert.findViewById(alertTitleId);
            alertTitle.setTypeface(myfont, Typeface.NORMAL);
            alertTitle.setTextColor(Color.parseColor(dialogTextColor));

            // button1 is the positive button and button3 the neutral one, matching the two buttons
            // set above.
            TextView tv2 = (TextView) myAlert.findViewById(android.R.id.button1);
            tv2.setTypeface(myfont, Typeface.NORMAL);
            TextView tv3 = (TextView) myAlert.findViewById(android.R.id.button3);
            tv3.setTypeface(myfont, Typeface.NORMAL);

        }
    }

}
