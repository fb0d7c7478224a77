package com.facilita.exception;

/**
   Thrown when a value given to a call is not allowed.
 */
public class BadValueException extends Exception {

	/**
	   Creates the exception with the text that describes it.
	   @param message The text of the exception.
	 */
	public BadValueException(String message) {
		super(message);
	}
}
