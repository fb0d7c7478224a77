package com.valvatix.messaging;

import com.facilita.exception.FatalCommunicationException;
import com.facilita.exception.TimeoutException;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
   This class represents a pool of connections from which free connections can be obtained and to which
   used connections can be returned.  A connection represents a potential connection, that can be made real
   later on at the time when is needed.  Once a connection is no longer needed it can be "freed" to be used
   by something else again.
 */
public class ConnectionPool {
	
	/**
	 * Holds only the connections not currently handed out. Its capacity equals the pool size, so
	 * every getNext must be matched by exactly one free.
	 */
	private ArrayBlockingQueue<Connection> freeConnections;
	
	/**
	   This class represents one connection in the connection pool.
	   A connection object represents a potential connection that could be made at any time.
	 	 */
	public class Connection {

		private String host;
		private int port;
		/**
		 * Null while not connected. A stream opened by connect stays open across getNext and free
		 * cycles and is reused by the next holder.
		 */
		private MessageStream messageStream;
		private boolean secureConnection;

		/**
		   Initializes a new connection object to be used when
		   required.
		   @param host The host name to connect to.
		   @param port The port to use when connecting to the host.
		*/
		public Connection(String host, int port) {
			
			this.host = host;
			this.port = port;
			messageStream = null;
		}

		/**
		   Initializes a new connection object to be used when
		   required.
		   @param host The host name to connect to.
		   @param port The port to use when connecting to the host.
		*/
		public Connection(String host, int port, boolean secureConnection) {
			
			this.host = host;
			this.port = port;
			messageStream = null;
			this.secureConnection = secureConnection;
		}
		
		/**
		   If this connection object is not currently connected this method will connect to
		   the host of this connection.
		   @param maxConnectionAttempts The maximum number of times to try connecting to the host.
		   @return The message stream for the connection.
		   @throws FatalCommunicationException If there is no successful connection after the specified number of attempts,
		   or the thread is interrupted while waiting to try again.
		 */
		public MessageStream connect(int maxConnectionAttempts) throws FatalCommunicationException {
			
			// If a stream is already open it is returned without a new attempt. With no stream and
			// a limit of zero or less, the exception below is thrown at once.
			int connectionAttempts = 0;
			
			// try connecting until successful or too many attempts have
			// been made
			while (messageStream == null && connectionAttempts < maxConnectionAttempts) {
				
				try {
					
					connectionAttempts++;
                    if (secureConnection) {
                        messageStream = MessageStream.createSecureClientStream(host, port);
                    } else {
                        messageStream = MessageStream.createClientStream(host, port);
                    }
				} catch (Exception e) {
					
					// if a connection attempt is unsuccessful sleep for
					// a linear amount of time before the next attempt
					try {
						// Attempt n sleeps n seconds after failing, including the last attempt.
						// With 4 attempts that is 1+2+3+4 = 10 seconds of sleep before the
						// exception.
						Thread.sleep(connectionAttempts * 1000);
					} catch (InterruptedException e1) {
						// keep the interrupt for the caller and stop trying
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			
			// if the message stream is still null we have made the number
			// of connection attempts and still have not managed to connect
			if (messageStream == null) {
				throw new FatalCommunicationException(String.format(
						"Failed to connect to shared data server on %s:%d",
						host, port));
			}
			
			return messageStream;
		}
		
		/**
		   If this connection object is currently connected to the host it will be disconnected.
		   @throws IOException
		 */
		public void disconnect() throws IOException {
			
			// Must only be called while connected. Afterwards the next connect opens a new stream.
			messageStream.close();
			messageStream = null;
		}
	}

	/**
	   Initializes a connection pool to hold a number of connections.
	   @param host The host name to connect to if a connection is needed.
	   @param port The port to use when connecting to the host, if a connection is needed.
	   @param maxConnections The maximum number of connections that can be obtained from this pool.
	*/
	public ConnectionPool(String host, int port, int maxConnections, boolean secureConnection) {

		// maxConnections must be at least 1, or the queue constructor throws
		// IllegalArgumentException.
		freeConnections = new ArrayBlockingQueue<Connection>(maxConnections);

		for (int i = 0; i < maxConnections; i++) {
			freeConnections.add(new Connection(host, port, secureConnection));
		}
	}
	
	/**
	   This method returns the next free connection in the pool.
	   If none are currently free it will wait for one to be available.
	   @param timeout The length of time to wait for a free connection.
	   @return A connection object representing a potential connection to the host
	   of this pool.
	   @throws TimeoutException if timeout > -1 and no connections have been
	   obtained before the timeout period has expired.
	 */
	public ConnectionPool.Connection getNext(int timeout) throws TimeoutException {
		
		ConnectionPool.Connection nextConnection = null;
		
		try {

			// Only -1 means wait forever. Zero or any other negative value makes the timed poll
			// return at once.
			if (timeout == -1) {
				
				// no timeout indicates that we'll sit here in an infinite
				// loop until a connection is available
				while (nextConnection == null) {
					
					nextConnection = freeConnections.poll();
					// This also sleeps after a connection has been taken, so each call in this
					// mode lasts at least 10 ms. An interrupt during the sleep surfaces as
					// TimeoutException.
					Thread.sleep(10);
				}
			} else {
				// this will wait on up to timeout milliseconds for a free
				// connection - if none are available it will block until
				// one becomes available

				nextConnection = freeConnections.poll(timeout, TimeUnit.MILLISECONDS);

				// no connection within the timeout is reported as a timeout
				if (nextConnection == null) {
					// Throwing this lets one catch turn both an expired wait and a real interrupt
					// into TimeoutException.
					throw new InterruptedException();
				}
			}
			return nextConnection;

		} catch (InterruptedException e) {
			throw new TimeoutException("Timed out waiting for a free connection to the Shared Data Server");
		}
	}
	
	/**
	   This method should be called once a connection is no longer
	   needed.  This allows it to be used by other objects.
	   @param connection the connection that is no longer needed.
	 */
	public void free(ConnectionPool.Connection connection) {
		// add throws IllegalStateException if the queue is already full, as happens when the same
		// connection is freed twice.
		freeConnections.add(connection);
	}
	
}
