/*
 * Builds Converter instances for two action codes, both with the given source and target paths:
 * getConverter uses 3 (CONVERT) and getTranscoder uses 2 (CUT).
 */
package com.solsalia.naudio.convert;

public class ConverterFactory {
    public Converter getConverter(String srcPath, String tgtPath) {
        return new Converter(3, srcPath, tgtPath);
    }

    public Converter getTranscoder(String srcPath, String tgtPath) {
        return new Converter(2, srcPath, tgtPath);
    }
}
