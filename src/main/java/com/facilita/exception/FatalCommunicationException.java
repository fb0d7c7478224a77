package com.facilita.exception;

/**
   Thrown when the shared data server could not be reached or a message could not be passed to it.
 */
public class FatalCommunicationException extends Exception {

	/**
	   Creates the exception with the text that describes it.
	   @param message The text of the exception.
	 */
	public FatalCommunicationException(String message) {
		super(message);
	}
}
