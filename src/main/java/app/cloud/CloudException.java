/*
 * Wraps any exception raised by a cloud call and records whether its cause was an IOException, so
 * callers can tell I/O failures from other errors through isIoError.
 */
package app.cloud;

import java.io.IOException;

public final class CloudException extends Exception {
	/**
	 * Holder has no fields and is reachable only through the public constructor that takes a
	 * marker and delegates to the private one.
	 */
	public static final class Holder {
		private Holder() { }

		public /* synthetic */ Holder(kotlin.jvm.internal.DefaultConstructorMarker marker) {
			this();
		}
	}

	public static final Holder instance = new Holder(null);
	private boolean ioError;

	public CloudException(Exception exception) {
		super(exception);
		if (exception instanceof IOException) {
			ioError = true;
		}
	}

	public final boolean isIoError() {
		return ioError;
	}
}
