/*
 * Intro pager page that shows the user agreement with an AGREE button and swiping disabled. It
 * swaps in the pro icon when CallSettings.proFlag is set. It picks the agreement text by package
 * name, parses it as HTML and makes its links clickable.
 */
package com.solsalia.callrecordercore.introscreen;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallSettings;

public class UserAgreementScreen extends IntroScreen {

    public UserAgreementScreen(AppCompatActivity activity,
                          View view, int numScreens, int screenNumber, int mode) {
        super(activity, view, CustomViewPager.SwipeDirection.NONE, IntroManager.ButtonType.AGREE,
                numScreens, screenNumber, mode);

        if(CallSettings.proFlag) {
            ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
            if (appIcon != null) {
                appIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_callrecorderpro));
            }
        }

        TextView userAgreement = (TextView) view.findViewById(R.id.user_agreement);
        if (userAgreement != null) {

            // An exact, case-sensitive package name match selects the alternate agreement text;
            // every other package gets the default one.
            if(context.getPackageName().equals("com.solsalia.callrecordernxt")) {
                userAgreement.setText(Html.fromHtml(context.getString(R.string.user_agreement_next)));
            } else {
                userAgreement.setText(Html.fromHtml(context.getString(R.string.user_agreement)));
            }
            // Without LinkMovementMethod, links parsed from the HTML would display but not respond
            // to taps.
            userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
