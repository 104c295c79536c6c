/*
 * Shows a bundled HTML "what's new" page in a WebView with JavaScript on and caching off, and once
 * the page has loaded, calls its setRTL function under a Hebrew locale. Leaving by Back or by the
 * Done button clears the show-what's-new setting through CallSettings before the activity closes.
 * The runJavascriptWithStrings overloads build javascript: URLs that call a named page function
 * with double-quoted string arguments.
 */
package com.solsalia.callrecordercore;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

import com.solsalia.callrecorder.R;

public class WhatsNewActivity extends Activity {

	private WebView webview;
	
	/**
	 * Looks up each resource id and HTML-encodes the text. realParam is quoted but not encoded.
	 * For example, name f with realParam "x" and two ids whose strings are a and b gives
	 * javascript:f("x","a","b"); with realParam null it gives javascript:f("a","b").
	 */
	private void runJavascriptWithStrings(final String name, String realParam, final int... args) {
		String[] stringArgs = new String[args.length];
		for (int i=0; i<args.length; i++) {
			stringArgs[i] = TextUtils.htmlEncode(getResources().getString(args[i]));			
		}
		
		StringBuilder sb = new StringBuilder("javascript:");
		sb.append(name).append("(");
		if (realParam != null)
			sb.append("\"").append(realParam).append("\"");
		// A comma comes before every argument except the first one when no realParam was written.
		for (int i=0; i< stringArgs.length; i++) {
			if (i > 0 || realParam != null)
				sb.append(",");
			sb.append("\"").append(stringArgs[i]).append("\"");
		}
		sb.append(");");
		this.webview.loadUrl(sb.toString());
	}
	
	/**
	 * Same URL layout, but it takes literal strings and HTML-encodes them in place of resource
	 * lookups.
	 */
	private void runJavascriptWithStrings(final String name, String realParam, final String... args) {
		String[] stringArgs = new String[args.length];
		for (int i=0; i<args.length; i++) {
			stringArgs[i] = TextUtils.htmlEncode(args[i]);			
		}
		
		StringBuilder sb = new StringBuilder("javascript:");
		sb.append(name).append("(");
		if (realParam != null)
			sb.append("\"").append(realParam).append("\"");
		for (int i=0; i< stringArgs.length; i++) {
			if (i > 0 || realParam != null)
				sb.append(",");
			sb.append("\"").append(stringArgs[i]).append("\"");
		}
		sb.append(");");
		this.webview.loadUrl(sb.toString());
	}
	
	/**
	 * For example, runJavascriptWithStrings("setRTL") has no ids and a null realParam, so it loads
	 * javascript:setRTL();
	 */
	private void runJavascriptWithStrings(final String name, final int... args) {
		runJavascriptWithStrings(name, null, args);
	}
	
	final void updateDirection() {
		Locale  locale = Locale.getDefault();
		String language = locale.getLanguage();
        // "iw" is Java's language code for Hebrew; no other language switches direction here.
        if (language.startsWith("iw"))
        	runJavascriptWithStrings("setRTL");
	}
	
	private void updatePrefs() {
		CallSettings.setShowWhatsNew(this, false);
	}
	
	@Override
	public void onBackPressed() {
		 updatePrefs();
		 super.onBackPressed();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.whatsnew);
        
        Button button = (Button)findViewById(R.id.doneButton);
        button.setOnClickListener(new myOnClickListener());

        webview = (WebView) findViewById(R.id.wnwebview);
        WebSettings ws = webview.getSettings();
        // Together with clearCache, this makes the page come from the assets on every open instead
        // of a cached copy.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.clearHistory();
        webview.clearFormData();
        
        webview.clearCache(true);
        webview.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebChromeClient wcc = new WebChromeClient();
        webview.setWebChromeClient(wcc);
        
        ws.setJavaScriptEnabled(true);
        webview.loadUrl("file:///android_asset/www/whats_new/index.html");
        
        // updateDirection runs in onPageFinished because the page's setRTL function can only be
        // called once the page has loaded.
        webview.setWebViewClient(new WebViewClient() {

	            public void onPageFinished(WebView view, String url) {
	            	updateDirection();
	      		}
	        }
        );
    }
	
	/**
	 * Handles the Done button and does the same as Back: it clears the setting and then finishes
	 * the activity.
	 */
	public class myOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			updatePrefs();
			WhatsNewActivity.this.finish();
			
		}
		
	}

}
