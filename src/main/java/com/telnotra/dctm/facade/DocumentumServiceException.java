package com.telnotra.dctm.facade;

/**
 * A checked exception, so callers must catch or declare it. The constructors mirror those of
 * Exception, so it can carry a message, a cause, both, or neither.
 */
public class DocumentumServiceException extends Exception {
	
	/**
	 * Constructs a new <code>DocumentumServiceException</code>
	 * object.
	 */
	public DocumentumServiceException() {
		super();
	}
	
	/**
	 * Constructs a new <code>DocumentumServiceException</code> object
	 * with the given message.
	 *
	 * @param message a message about the exception.
	 */
	public DocumentumServiceException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a new <code>DocumentumServiceException</code> object
	 * with the given message and cause.
	 *
	 * @param message a message about the exception.
	 * @param cause the cause for the exception.
	 */
	public DocumentumServiceException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Constructs a new <code>DocumentumServiceException</code> object
	 * with the given cause.
	 *
	 * @param cause the cause for the exception.
	 */
	public DocumentumServiceException(Throwable cause) {
		super(cause);
	}
	
}
