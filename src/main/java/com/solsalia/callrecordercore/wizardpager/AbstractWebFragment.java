/*
 * Base for wizard fragments that drive a WebView by building javascript: URLs. String or
 * string-resource arguments are HTML-encoded, wrapped in double quotes and joined into a function
 * call that loadUrl runs in the page. Subclasses fill the two feature resource arrays, which
 * getStrings turns into string arrays, and updateDirection calls the page's setRTL for Hebrew and
 * Arabic locales.
 */
package com.solsalia.callrecordercore.wizardpager;

import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.solsalia.callrecordercore.AppUtils;

import java.util.Locale;

abstract public class AbstractWebFragment extends AbstractMessageFragment {
	
    protected static final String ARG_KEY = "key";
    protected co.juliansuarez.libwizardpager.wizard.ui.d mCallbacks;
    protected Button  initSettingsDone;
    protected ImageButton initSettingsCloudButton;
    protected CheckBox initSettingsVolumeCheckBox;
    protected WebView webview;
    protected String mKey;
    protected int[] featuresNewResources;
    protected int[] featuresPrevResources;
    
    public String[] getPrevFeaturesStrings() {
    	return getStrings(featuresPrevResources);
    }
    
    public String[] getNewFeaturesStrings() {
    	return getStrings(featuresNewResources);
    }
    
    /**
     * Returns one string per resource id, in the same order; an empty array gives an empty result.
     */
    protected String[] getStrings(int[] resources) {
    	Resources res = getResources();
    	String[] ret = new String[resources.length];
    	
		for(int i=0;i<resources.length; i++) {
			ret[i] = res.getString(resources[i]);
		}
    	return ret;
    }
    
	public void updateDirection() {
		// Java reports Hebrew as "iw" from Locale.getLanguage(), which is why that code is
		// checked. The one-argument call resolves to the int-varargs overload with no resources
		// and loads javascript:setRTL();.
		if (Locale.getDefault().getLanguage().startsWith("iw")
				|| Locale.getDefault().getLanguage().startsWith("ar")) {
			runJavascriptWithStrings("setRTL");
		}
	}

	
	/**
	 * Builds a javascript: URL. For example, func "show", home "x" and params "a&b" give
	 * javascript:show("x","a&amp;b");. Params are HTML-encoded but home is inserted as is.
	 */
	public void runJavascriptWithStrings(String func, String home, String ... params)  {		
		String[] params_encoded = new String[params.length];
		for(int i = 0; i < params.length; i++) {
			params_encoded[i] = TextUtils.htmlEncode(params[i]);
				
		}
	    StringBuilder sb = new StringBuilder();
	    sb.append("javascript:");
	    sb.append(func);
	    sb.append("(");
	    
	    if(home != null) {
	    	 sb.append("\"");
	         sb.append(home);
	         sb.append("\"");
	    }
	    
	    for (int i = 0; i < params_encoded.length; i++) {
	        // A comma goes before every parameter except the first, unless home was already
	        // written.
	        if (i > 0 || home != null) {
	            sb.append(",");
	        }
	        sb.append("\"");
	        sb.append(params_encoded[i]);
	        sb.append("\"");
	    }
	    sb.append(");");
	    webview.loadUrl(sb.toString());	
	}
	
	/**
	 * Uses the same URL layout as the String overload, but each int is a string resource id that
	 * is looked up before encoding; for example, func "f", home null and one id whose text is
	 * "a<b" give javascript:f("a&lt;b");.
	 */
	public void runJavascriptWithStrings(String func, String home, int ... resources)  {
		String[] params_encoded = new String[resources.length];
		for(int i = 0; i < resources.length; i++) {
			params_encoded[i] = TextUtils.htmlEncode(getResources().getString(resources[i]));
				
		}
	    StringBuilder sb = new StringBuilder();
	    sb.append("javascript:");
	    sb.append(func);
	    sb.append("(");
	    
	    if(home != null) {
	    	 sb.append("\"");
	         sb.append(home);
	         sb.append("\"");
	    }
	    
	    for (int i = 0; i < params_encoded.length; i++) {
	        if (i > 0 || home != null) {
	            sb.append(",");
	        }
	        sb.append("\"");
	        sb.append(params_encoded[i]);
	        sb.append("\"");
	    }
	    sb.append(");");
	    webview.loadUrl(sb.toString());	
	}
	
	/**
	 * Passes a null home, so no unencoded leading argument is written and the first parameter has
	 * no comma before it.
	 */
	public void runJavascriptWithStrings(String func, int ... resources)  {		
		runJavascriptWithStrings(func, null, resources);
	}
	
	/**
	 * Clears the prefs-updated flag through AppUtils, using the hosting activity as context.
	 */
	protected void updatePrefs() {
	        //save the pref
	        AppUtils.setPrefsUpdated(getActivity(), false);
	}
}
