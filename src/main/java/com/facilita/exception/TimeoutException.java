package com.facilita.exception;

/**
   Thrown when a wait, such as one for a free connection, ran out.
 */
public class TimeoutException extends Exception {

	/**
	   Creates the exception with the text that describes it.
	   @param message The text of the exception.
	 */
	public TimeoutException(String message) {
		super(message);
	}
}
