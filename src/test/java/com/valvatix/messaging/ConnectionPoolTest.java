/*
 * Checks how the pool hands out connections and the errors raised around it. Once getNext has
 * handed out a connection, a further getNext times out until free returns that connection.
 * Connecting where nothing listens throws FatalCommunicationException, and a maximum below one is
 * refused.
 */
package com.valvatix.messaging;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.facilita.exception.BadValueException;
import com.facilita.exception.FatalCommunicationException;
import com.facilita.exception.TimeoutException;

import org.junit.Test;

public class ConnectionPoolTest {

	@Test
	public void emptyPoolTimesOutUntilAConnectionIsFreed() throws Exception {
		ConnectionPool pool = new ConnectionPool("localhost", 1, 1, false);
		ConnectionPool.Connection connection = pool.getNext(0);
		try {
			pool.getNext(50);
			fail("no connection was free");
		} catch (TimeoutException e) {
		}
		pool.free(connection);
		// The freed connection is handed out again as the same object, not a new one.
		assertSame(connection, pool.getNext(50));
	}

	@Test(expected = FatalCommunicationException.class)
	public void connectWhereNothingListensFails() throws Exception {
		new ConnectionPool("localhost", SharedDataImplTest.freePort(), 1, false).getNext(0).connect(1);
	}

	@Test(expected = BadValueException.class)
	public void maxConnectionsBelowOneIsRefused() throws Exception {
		SharedDataImpl.setMaxConnections(0);
	}
}
