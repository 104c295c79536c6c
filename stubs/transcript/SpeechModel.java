package transcript;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the speech-to-text model and its recognizer, which are not in the tree: a download
 * writes a model file into app storage, and recognition runs once that file is there.
 */
final class SpeechModel {

    private SpeechModel() {
    }

    private static File modelFile(Context context) {
        return new File(context.getFilesDir(), "speech-model");
    }

    static boolean isInstalled(Context context) {
        return modelFile(context).isFile();
    }

    static boolean download(Context context) {
        try (FileOutputStream out = new FileOutputStream(modelFile(context))) {
            out.write(0);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean startRecognition(Context context) {
        return isInstalled(context);
    }

    static void stopRecognition(Context context) {
    }
}
