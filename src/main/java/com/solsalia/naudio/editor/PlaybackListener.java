/*
 * Marker interface with no methods; Editor.setPlaybackListener takes it as its parameter type.
 */
package com.solsalia.naudio.editor;

public interface PlaybackListener {
}
