package com.valvatix.messaging;

/**
   This interface represents the data calls that can be made to the shared data server:
   queues that can be worked at both ends, single values, integer counters and clearing.
 */
public interface SharedData {

	/** Adds a value to the front (head) of the queue indicated by the key. */
	void addFirst(String key, String value) throws Exception;

	/** Adds a value to the back (tail) of the queue indicated by the key. */
	void addLast(String key, String value) throws Exception;

	/** Returns the entry at the front of the queue, waiting up to timeout milliseconds for one, and leaves it there. */
	String first(String key, int timeout) throws Exception;

	/** Returns the entry at the back of the queue, waiting up to timeout milliseconds for one, and leaves it there. */
	String last(String key, int timeout) throws Exception;

	/** Removes and returns the entry at the front of the queue, waiting up to timeout milliseconds for one. */
	String removeFirst(String key, int timeout) throws Exception;

	/** Removes and returns the entry at the back of the queue, waiting up to timeout milliseconds for one. */
	String removeLast(String key, int timeout) throws Exception;

	/** Returns the value of a single entry, waiting up to timeout milliseconds for one. */
	String get(String key, int timeout) throws Exception;

	/** Returns the integer value of a single entry, waiting up to timeout milliseconds for one. */
	int getInt(String key, int timeout) throws Exception;

	/** Sets the value of a single entry. */
	void set(String key, String value) throws Exception;

	/** Sets the integer value of a single entry. */
	void setInt(String key, int value) throws Exception;

	/** Adds inc to the integer value of an entry and returns the new value. */
	int increment(String key, int inc) throws Exception;

	/** Takes inc from the integer value of an entry and returns the new value. */
	int decrement(String key, int inc) throws Exception;

	/** Deletes all data held by the data server. */
	void clear() throws Exception;

	/** Deletes the data held by the data server for the given key. */
	void clear(String key) throws Exception;
}
