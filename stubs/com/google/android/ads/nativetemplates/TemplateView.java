package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Stand-in for the native-templates module of the Google Mobile Ads samples, which is not served. It stays an empty view, as no native ad ever loads.
 */
public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
    }

    /**
     * Draws nothing; the real template fills its views.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
