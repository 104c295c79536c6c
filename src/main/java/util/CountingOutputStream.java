/*
 * Wraps another output stream, passing every write, flush and close straight through and keeping a
 * running total of the bytes written in count.
 */
package util;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    public CountingOutputStream(OutputStream out) {
        this.out = out;
        count = 0;
    }

    /* PRIVATE ----------------------------
    */

    private void addCount( int amount ) {
        count += amount;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public void setListener( Streams.Listener listener ) {
        // listener is not used
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(@NonNull byte[] buf, int offset, int amount) throws IOException {
        out.write(buf, offset, amount);
        // The count grows only after the wrapped write returns, so a write that throws adds
        // nothing; write(buf, 2, 5) adds 5, not buf.length.
        addCount(amount);
    }

    @Override
    public void write(@NonNull byte[] buf) throws IOException {
        out.write(buf);
        addCount(buf.length);
    }

    @Override
    public void write(int i) throws IOException {
        out.write(i);
        addCount(1);
    }

    /* PRIVATE ----------------------------
    */
    private OutputStream out;
    /**
     * Starts at zero and is changed only by addCount.
     */
    private int count;
}
