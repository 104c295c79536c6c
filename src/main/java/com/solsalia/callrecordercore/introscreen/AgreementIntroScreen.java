/*
 * Builds the agreement page of the intro flow: a page that cannot be swiped away and whose action
 * button is Agree. The constructor may replace the app icon, then fills the agreement text from an
 * HTML string resource with tappable links.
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

public class AgreementIntroScreen extends IntroScreen {

    public AgreementIntroScreen(AppCompatActivity context, View mainView, int pageNumber, int titleId, int pageLayoutId) {
        super(context, mainView, CustomViewPager.SwipeDirection.NONE, IntroManager.ButtonType.AGREE, pageNumber, titleId, pageLayoutId);

        // The two icon checks run in order, so when both hold, the second drawable replaces the
        // first. A missing icon view is skipped.
        if (CallSettings.proFlag) {
            ImageView iconView = mainView.findViewById(R.id.app_icon);
            if (iconView != null) {
                iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_callrecorderpro));
            }
        }

        if (activity.getPackageName().equals("com.solsalia.callrecordernxt"))  {
            ImageView iconView = mainView.findViewById(R.id.app_icon);
            if (iconView != null) {
                iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.next_large_icon));
            }
        }

        TextView userAgreement = mainView.findViewById(R.id.user_agreement);
        if (userAgreement != null) {
            // The same package check picks the agreement wording, so that package gets both its
            // own icon and its own text.
            if (activity.getPackageName().equals("com.solsalia.callrecordernxt"))  {
                userAgreement.setText(Html.fromHtml(activity.getString(R.string.user_agreement_next)));
            } else {
                userAgreement.setText(Html.fromHtml(activity.getString(R.string.user_agreement)));
            }
            // Without LinkMovementMethod the links from the HTML text would render but not respond
            // to taps.
            userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
