package util;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Utilities for working with streams. */
@SuppressWarnings("SameParameterValue")
public abstract class Streams {
    /**
     * Unlike the Closeable overload, this one throws NullPointerException for a null stream.
     */
    public static void closeQuietly( InputStream in) {
        try { in.close(); } catch( IOException ignored ) { }
    }

    public static void closeQuietly( Closeable cls) {
        try {
            if( cls != null ) cls.close();
        }
        catch( IOException ignored ) { }
    }

    public static void copy( InputStream in, OutputStream out) throws ReadException, WriteException {
        // The default buffer is 16*1024 = 16384 bytes.
        copy( in, out, 16*1024 );
    }

    public static void copy( InputStream in, OutputStream out, int bufferSize ) throws ReadException, WriteException {
        byte[] buffer = new byte[ bufferSize ];
        copy( in, out, buffer );
    }

    /**
     * Copies until read() returns -1, reusing buffer for every chunk. Neither stream is flushed or
     * closed.
     */
    public static void copy( InputStream in, OutputStream out, byte[] buffer ) throws ReadException, WriteException {
        int count;
        while( true ) {

            try {
                count = in.read( buffer );
            }
            catch (IOException e) {
                // Read and write failures are wrapped in different types so that callers can tell
                // which side failed.
                throw new ReadException( e );
            }

            // A read of 0 bytes just loops again.
            if( count == -1 ) break;

            try {
                out.write( buffer, 0, count );
            }
            catch( IOException e ) {
                throw new WriteException( e );
            }
        }
    }

    /**
     * Empty marker type, accepted by CountingOutputStream.setListener().
     */
    public interface Listener {
    }

    /**
     * Lets exceptions be filtered to detect file write failures.
     */
    public static abstract class IoException extends IOException {
        public IoException(IOException e ) {
            super(e);
        }

        @Override
        public IOException getCause() {
            // The cast holds because the only constructor takes an IOException.
            return (IOException) super.getCause();
        }

        @NonNull
        @Override
        public String getMessage() {
            // The message comes from the wrapped exception. It is "" if that exception has none.
            String s = super.getCause().getMessage();
            return s == null ? "" : s;
        }
    }

    public static final class ReadException extends IoException {
        public ReadException( IOException e ) { super(e); }
    }

    public static final class WriteException extends IoException {
        public WriteException( IOException e ) { super(e); }
    }

    /**
     * <p>Returns an {@link InputStream} that points at empty input.
     * Can be useful for when null must be converted to an empty input stream.</p>
     */
    public static final InputStream EMPTY_INPUT = new InputStream() {
        // Every read reports end of stream at once.
        @Override public int read( byte[] buf, int offset, int len) { return -1; }

        @Override public int read( byte[] buf) { return -1; }

        @Override
        public int read() {
            return -1;
        }
    };

    /**
     * An output stream which writes to {@code /dev/null}.
     */
    public static final OutputStream NULL_OUTPUT = new OutputStream() {

        /**
         * Does nothing
         * @param b The bytes to write
         */
        @Override
        public void write(byte b[]) { }

        /**
         * Does nothing
         * @param b The bytes to write
         * @param off Will be ignored
         * @param len Will be ignored
         */
        @Override
        public void write(byte b[], int off, int len) { }

        /**
         * Does nothing
         * @param b The byte to write (in the lower eight bits of the int)
         */
        @Override
        public void write(int b) { }
    };

    /**
     * Uses a 16 KiB buffer and collects at most limit bytes of the input in memory.
     */
    public static byte[] readBytes( InputStream in, int limit) throws ReadException, WriteException {
        byte[] buf = new byte[ 16*1024 ];
        return readBytesLimited( in, limit, buf);
    }

    public static byte[] readBytesLimited( InputStream in, int limit, byte[] buf) throws ReadException, WriteException {
        // A negative limit throws RuntimeException before anything is read.
        if( limit < 0 ) throw new RuntimeException("'byteLimit' must be non-negative: " + limit );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count;
        while( out.size() < limit ) {
            try {
                count = in.read( buf, 0, Math.min( buf.length, limit - out.size() ) );
            }
            catch( IOException e ) {
                throw new ReadException( e );
            }
            if( count == -1 ) break;
            out.write( buf, 0, count );
        }
        return out.toByteArray();
    }

}
