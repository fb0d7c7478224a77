package com.valvatix.messaging;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
   This class represents one message passed to or from the shared data server: a call type
   followed by string and integer fields, which are read back in the order they were appended.
   On the wire a char or an int is four bytes and a string is its UTF-8 length then its bytes.
 */
public class Message {

	// the fields appended so far
	private ByteArrayOutputStream _body = new ByteArrayOutputStream();

	// the fields of a message that has been read, with the position of the next one
	private ByteBuffer _fields;

	/**
	   Creates an empty message to append fields to.
	 */
	public Message() {
	}

	/**
	   Creates a message to read the fields of.
	   @param body The fields as they came over the wire.
	 */
	Message(byte[] body) {
		_fields = ByteBuffer.wrap(body);
	}

	/**
	   Appends the type of call or of reply.
	   @param call The type of call.
	 */
	public void appendCall(char call) {
		appendInt(call);
	}

	/**
	   Appends a string field.
	   @param value The string to append.
	 */
	public void appendString(String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		appendInt(bytes.length);
		_body.writeBytes(bytes);
	}

	/**
	   Appends an integer field.
	   @param value The integer to append.
	 */
	public void appendInt(int value) {
		_body.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
	}

	/**
	   Reads the kind of a reply, 'A' when the call was carried out, and the text that comes with it.
	   @param text The buffer the text is added to.
	   @return The kind of the reply.
	 */
	public char getReturnFromCall(StringBuffer text) {
		char kind = (char) getInt();
		text.append(getString());
		return kind;
	}

	/**
	   Reads the next field as a string.
	   @return The string, or null if no more fields follow.
	 */
	public String getString() {
		if (!_fields.hasRemaining()) {
			return null;
		}
		byte[] bytes = new byte[getInt()];
		_fields.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	   Reads the next field as an integer.
	   @return The integer.
	 */
	public int getInt() {
		return _fields.getInt();
	}

	/**
	   Returns the fields appended so far, as they go over the wire.
	 */
	byte[] getBytes() {
		return _body.toByteArray();
	}
}
