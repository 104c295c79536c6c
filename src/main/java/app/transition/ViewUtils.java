/*
 * Routes view helpers for transitions to one implementation, chosen once by platform version in
 * the static block, so every call goes through the same sImpl. Two Property objects expose
 * transition alpha and clip bounds to animators. The overlay helpers return the API 18 wrappers
 * whatever the version.
 */
package app.transition;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

class ViewUtils {

    static final Property<View, Float> TRANSLATION_ALPHA;

    // Implementation chosen by the platform version
    private static ViewUtilsImpl sImpl;

    static {
        int version = Build.VERSION.SDK_INT;
        // Checked from newest to oldest so the first match wins: SDK 26 fails the 29 test and
        // takes ViewUtilsApi23, and SDK 22 takes ViewUtilsApi22.
        if (version >= 29) {
            sImpl = new ViewUtilsApi29();
        } else if (version >= 23) {
            sImpl = new ViewUtilsApi23();
        } else if (version >= 22) {
            sImpl = new ViewUtilsApi22();
        } else if (version >= 21) {
            sImpl = new ViewUtilsApi21();
        } else {
            sImpl = new ViewUtilsBase();
        }

        // Its get and set go through getTransitionAlpha and setTransitionAlpha, and so through the
        // sImpl chosen just above.
        TRANSLATION_ALPHA = new Property<View, Float>(Float.class, "translationAlpha") {
            @Override
            public Float get(View object) {
                return getTransitionAlpha(object);
            }

            @Override
            public void set(View object, Float value) {
                // The Float is unboxed here, so a null value throws.
                setTransitionAlpha(object, value);
            }
        };
    }

    static void resetTransform(View v) {
        sImpl.resetTransform(v);
    }

    /**
     * Returns a new overlay wrapper for this View.
     */
    static ViewOverlayImpl getOverlay(View v) {
        // Returns a new wrapper on each call, so callers do not get the same object back.
        return new ViewOverlayApi18(v);
    }

    static float getTransitionAlpha(View v) {
        return sImpl.getTransitionAlpha(v);
    }

    /**
     * Returns a new window overlay wrapper for this View.
     */
    static WindowOverlayImpl getWindowOverlay(View v) {
        return new WindowOverlayApi18(v);
    }

    static void clearLayerType(View v) {
        sImpl.clearLayerType(v);
    }

    /**
     * Sets the left, top, right, and bottom properties together.
     */
    static void setLeftTopRightBottom(View v, int left, int top, int right, int bottom) {
        sImpl.setLeftTopRightBottom(v, left, top, right, bottom);
    }

    /**
     * @param alpha The alpha multiplier.
     */
    static void setTransitionAlpha(View v, float alpha) {
        sImpl.setTransitionAlpha(v, alpha);
    }

    static void setTransitionVisibility(View v, int visibility) {
        sImpl.setTransitionVisibility(v, visibility);
    }

    static void setAnimationMatrix(View view, Matrix matrix) {
        sImpl.setAnimationMatrix(view, matrix);
    }

    static void setInverseMatrix(View view, Matrix matrix) {
        sImpl.setInverseMatrix(view, matrix);
    }

    /**
     * Goes through ViewCompat rather than sImpl, so clip bounds do not depend on the
     * implementation chosen by version.
     */
    static final Property<View, Rect> CLIP_BOUNDS = new Property<View, Rect>(Rect.class,
            "clipBounds") {
        @Override
        public Rect get(View object) {
            return ViewCompat.getClipBounds(object);
        }

        @Override
        public void set(View object, Rect value) {
            ViewCompat.setClipBounds(object, value);
        }
    };
}
