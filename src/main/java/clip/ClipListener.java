/*
 * Callback for finished clips: a Context arrives through setContext, each finished ClipRequest
 * through onNewClip.
 */
package clip;

import android.content.Context;

import conversion.ClipRequest;

/**
 * ConverterService's handler for finished clips; the class is set with setConvertHandlerClass and
 * needs a public no-arg constructor.
 */
public interface ClipListener {
    void setContext(Context context);

    void onNewClip(ClipRequest request);
}
