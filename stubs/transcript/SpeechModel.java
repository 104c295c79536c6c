package transcript;

import android.content.Context;

/**
 * Stand-in for the speech-to-text model and its recognizer, which are not in the tree: the model
 * is never installed, a download finds no model to fetch, and recognition never starts.
 */
final class SpeechModel {

    private SpeechModel() {
    }

    static boolean isInstalled(Context context) {
        return false;
    }

    static boolean download(Context context) {
        return false;
    }

    static boolean startRecognition(Context context) {
        return false;
    }

    static void stopRecognition(Context context) {
    }
}
