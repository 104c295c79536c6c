/*
 * Static drawing helpers for contact photos and backgrounds: dp conversion, circular crops,
 * rendering a drawable resource into a bitmap, and a cheap blur. Each bitmap method returns a new
 * bitmap and leaves its input unchanged. blur relies on the private boxBlur, run once along rows
 * and once along columns.
 */
package app.calls.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Bitmap and view helpers: sizes in dp, round and blurred contact photos, backgrounds.
 */
public abstract class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        // For example, 16 dp on a screen of density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Crops the bitmap to the circle that fits its shorter side.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints from the bitmap's top-left corner, so a non-square input keeps its top
        // or left part rather than its centre.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Draws the drawable resource (bitmap or vector) into a new bitmap of its own size.
     */
    public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Drawables with no intrinsic size report -1, so each side is forced to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A box blur of the given radius in pixels, run on a copy scaled down by 4 and scaled back.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        // Scaling down by 4 cuts the work about 16-fold, and the later upscale widens the blur;
        // each side keeps at least 1 pixel.
        int width = Math.max(1, bitmap.getWidth() / 4);
        int height = Math.max(1, bitmap.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius shrinks by the same factor, with a minimum of 1. For example, radius 10
        // becomes 2 on the small copy, which reaches about 8 original pixels each way after
        // upscaling.
        int r = Math.max(1, radius / 4);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass treats each row as a line of width pixels, neighbours 1 apart and rows
        // width apart. The second treats each column as a line, neighbours width apart and columns
        // 1 apart.
        boxBlur(pixels, width, height, r, 1, width);
        boxBlur(pixels, height, width, r, width, 1);
        small.setPixels(pixels, 0, width, 0, 0, width, height);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * Averages each pixel with its neighbours within r along one axis: lines of length n, count
     * lines, step between neighbours and between lines.
     */
    private static void boxBlur(int[] pixels, int n, int count, int r, int step, int lineStep) {
        // Each line is copied out first so the averages read original values, not ones this pass
        // has already replaced.
        int[] line = new int[n];
        for (int l = 0; l < count; l++) {
            int base = l * lineStep;
            for (int i = 0; i < n; i++)
                line[i] = pixels[base + i * step];
            for (int i = 0; i < n; i++) {
                int a = 0, red = 0, green = 0, blue = 0, k = 0;
                // Near the edges the window is cut off and k counts only the pixels inside it. For
                // example, at i=0 with r=2 the average is over 3 pixels.
                for (int j = Math.max(0, i - r); j <= Math.min(n - 1, i + r); j++, k++) {
                    int c = line[j];
                    // The unsigned shift keeps alpha in 0–255 instead of turning it negative.
                    a += c >>> 24;
                    red += (c >> 16) & 0xFF;
                    green += (c >> 8) & 0xFF;
                    blue += c & 0xFF;
                }
                // Every channel average stays within 0–255, so packing them cannot spill into a
                // neighbouring channel.
                pixels[base + i * step] = ((a / k) << 24) | ((red / k) << 16) | ((green / k) << 8) | (blue / k);
            }
        }
    }

    public static void setBackground(Activity activity, View view, Bitmap bitmap) {
        view.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
    }
}
