package com.elverel.model.healthdataservice;

import com.elverel.healthcore.HealthException;

/**
 * An exception that is thrown when an error occurs in the Health Data Service.
 * 
 */
public final class HealthDataServiceException extends HealthException {

	/**
	 * Serializable through its exception superclass.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of the class.
	 */
	public HealthDataServiceException() {

	}

	/**
	 * Creates a new instance of the class.
	 * 
	 * @param message
	 *            The exception message.
	 */
	public HealthDataServiceException(String message) {
		// Used when a receiver is started while already running.
		super(message);
	}

	/**
	 * Creates a new instance of the class.
	 * 
	 * @param cause
	 *            A pointer to the cause of the exception.
	 */
	public HealthDataServiceException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates a new instance of the class.
	 * 
	 * @param message
	 *            The exception message.
	 * @param cause
	 *            A pointer to the cause of the exception.
	 */
	public HealthDataServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
