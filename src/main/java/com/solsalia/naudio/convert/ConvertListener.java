/*
 * Callbacks a Converter calls from its worker threads: progress while converting, then either
 * onComplete with both paths or onError.
 */
package com.solsalia.naudio.convert;

public interface ConvertListener {
    void onComplete(String srcPath, String tgtPath);

    void onError();

    void onProgressUpdate(long progress);
}
