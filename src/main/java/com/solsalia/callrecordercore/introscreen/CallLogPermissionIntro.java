/*
 * Builds a single intro page about the call log permission. Its info link notifies the activity
 * and then opens a help page through a VIEW intent, and the page allows advancing and swiping
 * throughout.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.ServiceUtil;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeDirection;

/**
 * Intro page explaining the call log permission change.
 *
 */
public class CallLogPermissionIntro extends IntroScreen {

    private TextView infoLink;

    public CallLogPermissionIntro( final AppCompatActivity activity, View view, int pageType, int pageCount, int position) {
        // The six-argument IntroScreen constructor keeps Next as the button type unless the page
        // counts select OK or Done.
        super(activity, view, SwipeDirection.ALL, pageType, pageCount, position);

        infoLink = (TextView) getView().findViewById(R.id.info_link);

        advanceEnabled = true;

        setupView();

        // The null check covers layouts that have no info_link view.
        if (infoLink != null){
            infoLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    navigationListener.onLinkOpened();
                    Intent i =
                            new Intent("android.intent.action.VIEW", Uri
                                    .parse("https://help.example/call-log-permissions-change"));
                    ServiceUtil.startActivitySafely(context, i, "CallLogPermissionIntroManager");
                }
            });

        }


    }

    public void setupView(){

    }

    /**
     * Swiping is allowed regardless of page state.
     */
    @Override
    public boolean isSwipeAllowed() {
        return true;
    }
}
