/*
 * Receives failure, progress and completion; completion hands back the finished ClipRequest.
 */
package conversion;

/**
 * Listens to ConverterService through its binder. Calls come from the converter's threads.
 */
public interface ConvertListener {
    void onConvertFailed();

    void onConvertProgress(long progress);

    void onConvertComplete(ClipRequest request);
}
