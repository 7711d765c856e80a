package com.ge.dspmicro.databus.api.common;

/**
 * Unchecked exception thrown by the Databus for configuration, connection and data errors
 */
public class DatabusException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the error
	 */
	public DatabusException(String message) {
		super(message);
	}

	/**
	 * @param message description of the error
	 * @param cause underlying exception
	 */
	public DatabusException(String message, Throwable cause) {
		super(message, cause);
	}
}
