/*
 * Shows the bundled about page in a WebView under a toolbar. A link to the bundled BCPROV license
 * opens inside the view and changes the title to "License", while every other link goes to an
 * external viewer through ServiceUtil.startActivitySafely. Back returns from any other page to the
 * about page and restores its title, and it finishes the activity only when the about page is
 * already showing.
 */
package com.solsalia.callrecordercore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsalia.callrecorder.R;

public class AboutActivity extends AppCompatActivity
{

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        ServiceUtil.applyToolbarDefault(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(ServiceUtil.getThemeResourceId(this, R.attr.about_app));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        webView = ((WebView) findViewById(R.id.aboutwebview));
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl("file:///android_asset/www/about.html");
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Matching is by substring, so any URL that contains the license file name stays
                // in the WebView; returning true for every other link stops the WebView from
                // loading it itself.
                if (url.contains("BCPROV-LICENSE.txt"))
                {
                    view.loadUrl(url);

                    getSupportActionBar().setTitle("License");
                    return false;
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    ServiceUtil.startActivitySafely(AboutActivity.this, intent, "AboutActivity");
                    return true;
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true)
                {
                    @Override
                    public void handleOnBackPressed()
                    {
                        // Compares the page now loaded with the about page address to choose
                        // between going back to it and closing the screen.
                        if (!webView.getUrl().equals("file:///android_asset/www/about.html"))
                        {
                            webView.loadUrl("file:///android_asset/www/about.html");
                            getSupportActionBar().setTitle(ServiceUtil.getThemeResourceId(AboutActivity.this,
                                    R.attr.about_app));
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The title is set again here from the theme attribute about_app, after the menu is
        // created.
        getSupportActionBar().setTitle(ServiceUtil.getThemeResourceId(this, R.attr.about_app));
        return (super.onCreateOptionsMenu(menu));
    }

}
