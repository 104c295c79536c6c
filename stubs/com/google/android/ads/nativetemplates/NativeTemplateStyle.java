package com.google.android.ads.nativetemplates;

/**
 * Stand-in for the native-templates module of the Google Mobile Ads samples, which is not served.
 */
public class NativeTemplateStyle {
    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
