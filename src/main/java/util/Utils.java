/*
 * Static helpers for wrapping a throwable in a RuntimeException and for dropping the millisecond
 * part of a Date.
 */
package util;

import java.util.Date;

public abstract class Utils {
	public static RuntimeException wrap( String msg, Throwable e) {
        RuntimeException r = new RuntimeException( msg + ": " + e.getMessage() );
        r.initCause( e );
        return r;
	}

    public static Date truncateToSeconds(Date d) {
        if( d == null ) return null;

        Long l = d.getTime();
        // For example, 1234567 ms leaves 567, so the result is 1234000.
        Long remainder = l % 1000;
        l -= remainder;
        return new Date(l);
    }

}
