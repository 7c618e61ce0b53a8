/*
 * Groups unchecked exception types; both extend RuntimeException, so code that throws them need
 * not declare them.
 */
package com.garbeno.analytics.web.sawconnect.base;

@SuppressWarnings("PMD.AbstractClassWithoutAbstractMethod")
public class SAWConnectExceptions {
	public static class BaseException extends RuntimeException {
		public BaseException(String message, Throwable cause) {
			super(message, cause);
		}
	}
	
	public static class ServerUnavailaibleException extends BaseException {
		public ServerUnavailaibleException(Throwable cause) {
			// Every instance carries the same fixed message, and only the wrapped cause differs.
			super("Server unavailable", cause);
		}
	}
}
