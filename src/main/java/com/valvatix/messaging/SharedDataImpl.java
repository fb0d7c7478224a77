package com.valvatix.messaging;

import com.facilita.exception.BadValueException;
import com.facilita.exception.FatalCommunicationException;
import com.facilita.exception.TimeoutException;

import java.util.concurrent.ConcurrentHashMap;

/**
   This class represents the shared queues of data used once a
   connection to the data server has been established.  The connection
   has been made by passing in the connection parameters to one of this class'
   constructors and an instance of this class will allow simple messages to
   be passed to and from the data server.
 */
public class SharedDataImpl implements SharedData {

	// connection pools are static and shared between all
	// instances, keyed by host, port and whether the connection is secure
	private static ConcurrentHashMap<String, ConnectionPool> _consumerPools = new ConcurrentHashMap<String, ConnectionPool>();
	/**
	 * Producer and consumer pools are separate, so readers blocked with long timeouts cannot use
	 * up the connections that writes need.
	 */
	private static ConcurrentHashMap<String, ConnectionPool> _producerPools = new ConcurrentHashMap<String, ConnectionPool>();
	
	/** The default length of time (in milliseconds) that a connection attempt should be used to send messages.  This value is 60000 which is equal to 1 minute. */
	private static final int DEFAULT_TIMEOUT = 60000;
	
	/** The default maximum number of connections that can be used to send messages. This value is 10. */
	public static final int DEFAULT_MAX_CONNECTIONS = 10;

	/** The maximum number of connections that can be used to send messages. */
	private static int maxConnections = DEFAULT_MAX_CONNECTIONS;
	
	// host to connect to
	private String _host;
	
	// port to connect over
	private int _port;
	
	// number of times to attempt to connect to the host before
	// assuming that the host couldn't be reached
	private int _maxConnectionAttempts;

	/**
	 * This flag is part of the pool key, so plain and secure instances for one host and port
	 * never share a pool.
	 */
	private boolean secureConnection;
	
	/**
	 * Gets the maximum number of connections that can be used to send messages.
	 * The default value is 10.
	 * @return The current maximum number of connections.
	 */
	public static int getMaxConnections() {
		return maxConnections;
	}

	/**
	 * Sets the maximum number of connections that can be used to send messages.
	 * This value must be greater than 0.
	 * @param max The maximum number of connections to set.
	 * @throws BadValueException if the value provides is less than 1.
	 */
	public static void setMaxConnections(int max) throws BadValueException {
		if(max < 1) {
			throw new BadValueException("Max connections must be >= 1");
		}
		// Only pools created after this call get the new size. A pool already stored for a host
		// and port keeps the size it was built with.
		maxConnections = max;
	}

	/**
	   Enumeration to represent either a producer or consumer connection.
	 */
	private enum ConnectionType {
		PRODUCER, CONSUMER
	};
	
	/**
	   This method allows the maximum number of connection attempts to be set.
	 */	
	public void setMaxConnectionAttempts(int maxConnectionAttempts) {
		_maxConnectionAttempts = maxConnectionAttempts;
	}

	/**
	   This method allows the maximum number of connection attempts currently
	   in use to be queried.
	 */
	public int getMaxConnectionAttempts() {
		return _maxConnectionAttempts;
	}

	/**
	   Creates an instance of this class setting the host to connect to
	   and the port used.
	   @param host The host to connect to.
	   @param port The port to use for the connection.
	 */
	public SharedDataImpl(String host, int port) {
		
		_host = host;
		_port = port;
		// Four attempts mean up to 10 seconds of back-off sleep in Connection.connect before a
		// connection failure is reported.
		_maxConnectionAttempts = 4;
	}

	public SharedDataImpl(String host, int port, boolean secureConnection) {
		
		_host = host;
		_port = port;
		_maxConnectionAttempts = 4;
		this.secureConnection = secureConnection;
	}
	
	/**
	   This method will add a key/value pair to the front (head) of the
	   queue indicated by the key.
	   @param key The key of the queue to add to.
	   @param value The value to add to the queue.
	   @throws Exception
	 */
	public void addFirst(String key, String value) throws Exception {

		_writeSetMessage('a', key, value);
	}
	
	/**
	   This method will examine the data on the entry at the front
	   of the queue indicated by the key.  It will return this value
	   and leave it on the front of the queue.
	   @param key The key of the queue to query.
	   @param timeout If the queue is empty it will wait this number of milliseconds for
	   an entry to be added before giving up and throwing an exception
	   @return The data on the entry at the queue head.
	   @throws Exception if the queue is empty, then the timeout has expired and no data has yet been added.
	 */
	public String first(String key, int timeout) throws Exception {

		return _writeGetMessage('e', key, timeout);
	}

	/**
	   This method will remove and return the first entry from the specified
	   queue.
	   @param key The key of the queue to extract an entry from.
	   @param timeout If the queue is empty it will wait this number of milliseconds for
	   an entry to be added before giving up and throwing an exception
	   @return The value of the queue entry that was extracted.
	   @throws Exception if the queue is empty, then the timeout has expired and no data has yet been added.
	 */
	public String removeFirst(String key, int timeout) throws Exception {

		return _writeGetMessage('c', key, timeout);
	}
	
	/**
	   This method will add a key/value pair to the back (tail) of the
	   queue indicated by the key.
	   @param key The key of the queue to add to.
	   @param value The value to add to the queue.
	   @throws Exception
	 */
	public void addLast(String key, String value) throws Exception {

		_writeSetMessage('b', key, value);
	}

	/**
	   This method will examine the data on the entry at the back
	   of the queue indicated by the key.  It will return this value
	   and leave it at the back of the queue.
	   @param key The key of the queue to query.
	   @param timeout If the queue is empty it will wait this number of milliseconds for
	   an entry to be added before giving up and throwing an exception
	   @return The data on the entry at the queue tail.
	   @throws Exception if the queue is empty, then the timeout has expired and no data has yet been added.
	 */
	public String last(String key, int timeout) throws Exception {

		return _writeGetMessage('f', key, timeout);
	}
	
	/**
	   This method will remove and return the last entry from the specified
	   queue.
	   @param key The key of the queue to extract an entry from.
	   @param timeout If the queue is empty it will wait this number of milliseconds for
	   an entry to be added before giving up and throwing an exception
	   @return The value of the queue entry that was extracted.
	   @throws Exception if the queue is empty, then the timeout has expired and no data has yet been added.
	 */
	public String removeLast(String key, int timeout) throws Exception {

		return _writeGetMessage('d', key, timeout);
	}

	/**
	   Retrieves the value from a single entry indexed by a key.
	   @param key The key of the queue entry to retrieve the data for.
	   @param timeout If the queue is empty it will wait this number of milliseconds for
	   an entry to be added before giving up and throwing an exception
	   @return The value of the queue.
	   @throws Exception if the queue is empty, then the timeout has expired and no data has yet been added.
	 */
	public String get(String key, int timeout) throws Exception {

		return _writeGetMessage('h', key, timeout);
	}

	/**
	   Retrieves the value from a single entry indexed by a key.
	   @param key The key of the queue entry to retrieve the data for.
	   @param timeout If the queue is empty it will wait this number of milliseconds for
	   an entry to be added before giving up and throwing an exception
	   @return The value of the queue.
	   @throws Exception if the queue is empty, then the timeout has expired and no data has yet been added.
	*/
	public int getInt(String key, int timeout) throws Exception {

		String s = _writeGetMessage('h', key, timeout);
		// Throws NumberFormatException if the stored value is not integer text.
		return Integer.parseInt(s);
	}

	/**
	   Sets the value of a single entry.
	   @param key The index of the entries location.
	   @param value The value to assign to this entry.
	   @throws Exception
	 */
	public void set(String key, String value) throws Exception {

		_writeSetMessage('i', key, value);
	}
	
	/**
	   Sets the value of a single entry.
	   @param key The index of the entries location.
	   @param value The value to assign to this entry.
	   @throws Exception
	 */
	public void setInt(String key, int value) throws Exception {

		_writeSetMessage('i', key, Integer.toString(value));
	}

	/**
	   This method assumes that the index specified is an
	   integer value.  This function will retrieve this value, increment
	   it by the specified amount, then write the value back to the index
	   location.
	   @param key The index of the value to increment.
	   @param inc The amount to increment by.
	   @return The new value of the index entry.
	   @throws Exception
	 */
	public int increment(String key, int inc) throws Exception {

		// The reply carries the new value. increment and decrement share call 'j' and differ only
		// in the sign of the amount.
		return _writeSetMessage('j', key, Integer.toString(inc)).getInt();
	}
	
	/**
	   This method assumes that the index specified is an
	   integer value.  This function will retrieve this value, decrement
	   it by the specified amount, then write the value back to the index
	   location.
	   @param key The index of the value to decrement.
	   @param inc The amount to decrement by.
	   @return The new value of the index entry.
	   @throws Exception
	 */
	public int decrement(String key, int inc) throws Exception {

		// decrement(key, 5) sends "-5". Integer.MIN_VALUE negates to itself, so it is sent
		// unchanged.
		return _writeSetMessage('j', key, Integer.toString(inc * -1)).getInt();
	}
	
	private Message _writeSetMessage(char type, String key, String value) throws Exception {

		// Fields follow the call type in append order: key, then value.
		Message message = createMessage(type);
	
		message.appendString(key);
		message.appendString(value);
	
		// Writes always wait up to 60 seconds for a free producer connection.
		return sendMessage(message, ConnectionType.PRODUCER, DEFAULT_TIMEOUT);
	}
	
	private static Message createMessage(char type) {
		Message message = new Message();
	
		message.appendCall(type);
	
		return message;
	}
	
	private String _writeGetMessage(char type, String key, int timeout) throws Exception {
		
		Message message = createMessage(type);
	
		message.appendString(key);
		// The same timeout is sent to the server and also used as the wait for a free consumer
		// connection. A value of -1 therefore waits indefinitely for a connection.
		message.appendInt(timeout);
	
		return sendMessage(message, ConnectionType.CONSUMER, timeout).getString();
	}

	private synchronized ConnectionPool getConnectionPool(ConnectionType connectionType) {

		ConnectionPool connectionPool;
		
		if (connectionType == ConnectionType.PRODUCER) {
			// createConnectionPool runs on every call, and putIfAbsent keeps only the first pool
			// stored for the key. The lock is per instance, so putIfAbsent is what stops two
			// instances from storing different pools for one key.
			_producerPools.putIfAbsent(getKey(), createConnectionPool());
			connectionPool = _producerPools.get(getKey());

		} else {
			
			_consumerPools.putIfAbsent(getKey(), createConnectionPool());
			connectionPool = _consumerPools.get(getKey());
		}

		return connectionPool;
	}
	
	private ConnectionPool createConnectionPool() {
		return new ConnectionPool(_host, _port, maxConnections, secureConnection);
	}

	private String getKey() {
		// Host "db" and port 8000 give the key "db:8000:false", or "db:8000:true" when secure.
		return String.format("%s:%d:%b", _host, _port, secureConnection);
	}
	
	/**
	 * synchronized locks only this instance, so one instance sends one message at a time. Separate
	 * instances using the same static pools run concurrently, limited only by the pool size.
	 */
	private synchronized Message sendMessage(Message message, ConnectionType connectionType, int timeout) throws Exception {

		ConnectionPool connectionPool = getConnectionPool(connectionType);
		ConnectionPool.Connection connection = null;
		Message receivedMessage = null;
		try {

			// A TimeoutException from here is rethrown below with host and port added. A
			// FatalCommunicationException from connect propagates unchanged.
			connection = connectionPool.getNext(timeout);
			// connect to the host
			MessageStream messageStream = connection.connect(_maxConnectionAttempts);

			// send the message
			try {
				// On a write or read failure the stream is closed before the connection goes back
				// to the pool. Its next user then reconnects instead of reusing the failed stream.
				messageStream.write(message);
				// get return message
				receivedMessage = messageStream.read();
			} catch (Exception e) {
				// if there is a failure connecting to the shared data server
				// immediately fail the connection, it may be restored at
				// another time and we can try again
				connection.disconnect();
				throw new FatalCommunicationException(String.format(
					"Failed to send message to shared data server on %s:%d",
					_host, _port));
			}

			StringBuffer sb = new StringBuffer();
			// Any reply kind other than 'A' is rejected. The connection is still freed and stays
			// connected.
			char kind = receivedMessage.getReturnFromCall(sb);

			if ('A' != kind) // Shouldn't happen.
			{
				throw new BadValueException("Protocol problem, corrupt indication " + kind);
			}
		} catch (TimeoutException e) {
			throw new TimeoutException(String.format(
					"Timed out waiting for a free connection to the Shared Data Server on %s:%d",
					_host, _port));

		} finally {
			// Null only when getNext failed. In that case no connection was taken, so none must be
			// returned.
			if (connection != null) {
				// whether there is a success or an exception free the
				// connection
				connectionPool.free(connection);
			}
		}
		return receivedMessage;
	}

	/**
	   Deletes any current data held by the data server at the time this method is called.
   * @throws FatalCommunicationException 
	 */
	public void clear() throws Exception {

		// Without a key the message carries only the call type. clear(key) sends the same call
		// with the key appended.
		Message message = createMessage('g');

		sendMessage(message, ConnectionType.PRODUCER, DEFAULT_TIMEOUT);
	}
	
	/**
   * Deletes any current data held by the data server just for the given key
   * @throws FatalCommunicationException 
	 */
	public void clear(String key) throws Exception {

		Message message = createMessage('g');
		message.appendString(key);

		sendMessage(message, ConnectionType.PRODUCER, DEFAULT_TIMEOUT);
	}
}
