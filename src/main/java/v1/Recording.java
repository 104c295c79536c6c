/*
 * Defines the life cycle every engine follows: start with an output path, any number of pause and
 * resume pairs, then stop, with state and duration readable at any time.
 */
package v1;

import java.io.IOException;

/**
 * One recording engine run: start, optionally pause and resume, stop.
 */
public interface Recording {
    void start(String path) throws IOException;

    void pause();

    void resume();

    void stop();

    /**
     * True while recording and not paused.
     */
    boolean isActive();

    /**
     * True when no audio was captured.
     */
    boolean isEmpty();

    /**
     * Recorded time in milliseconds, pauses left out.
     */
    long getDuration();
}
