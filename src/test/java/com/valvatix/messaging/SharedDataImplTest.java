package com.valvatix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facilita.exception.BadValueException;
import com.facilita.exception.FatalCommunicationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
   Runs the calls of SharedDataImpl against the stand-in server in stubs/, started as the README starts it.
 */
public class SharedDataImplTest {

	private static final String JAVA_BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;

	/**
	 * Holds every started process, the TLS one from callsWorkOverTls included, so that
	 * stopStandIns can destroy them all.
	 */
	private static List<Process> _servers = new ArrayList<Process>();

	private static int _port;

	private static SharedData _data;

	@BeforeClass
	public static void startStandIn() throws Exception {
		_port = start();
		_data = new SharedDataImpl("localhost", _port);
	}

	@AfterClass
	public static void stopStandIns() {
		_servers.forEach(Process::destroy);
	}

	// a local port where nothing listens
	static int freePort() throws Exception {
		// Port 0 lets the system pick a port; the socket is closed on return, so nothing listens
		// there afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// starts the stand-in on a free port and returns once it listens; options, the key store, mean TLS
	private static int start(String... options) throws Exception {
		int port = freePort();
		List<String> command = new ArrayList<String>(Arrays.asList(options));
		command.add(0, JAVA_BIN + "java");
		command.addAll(Arrays.asList("-cp", "target/classes", "stubs/SharedDataServer.java", Integer.toString(port)));
		if (options.length > 0) {
			command.add("--secure");
		}
		Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
		_servers.add(server);
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		if (line == null || !line.contains("listening")) {
			throw new IllegalStateException("stand-in did not start: " + line);
		}
		return port;
	}

	@Test
	public void queueIsWorkedAtBothEndsInOrder() throws Exception {
		// The queue becomes a, b, c; removeFirst gives a, removeLast gives c, and b is the only
		// entry left.
		_data.addLast("queue", "b");
		_data.addLast("queue", "c");
		_data.addFirst("queue", "a");
		assertEquals("a", _data.removeFirst("queue", 0));
		assertEquals("c", _data.removeLast("queue", 0));
		assertEquals("b", _data.removeFirst("queue", 0));
	}

	@Test
	public void firstAndLastLeaveTheEntries() throws Exception {
		_data.addLast("peek", "a");
		_data.addLast("peek", "b");
		assertEquals("a", _data.first("peek", 0));
		assertEquals("b", _data.last("peek", 0));
		assertEquals("a", _data.removeFirst("peek", 0));
		assertEquals("b", _data.removeLast("peek", 0));
	}

	@Test
	public void setReplacesTheValue() throws Exception {
		_data.set("value", "one");
		_data.set("value", "two");
		assertEquals("two", _data.get("value", 0));
		_data.setInt("number", 42);
		assertEquals(42, _data.getInt("number", 0));
	}

	@Test
	public void incrementAndDecrementReturnTheNewValue() throws Exception {
		_data.setInt("counter", 10);
		// 10 + 5 gives 15, then 15 - 3 gives 12, which getInt also reads back.
		assertEquals(15, _data.increment("counter", 5));
		assertEquals(12, _data.decrement("counter", 3));
		assertEquals(12, _data.getInt("counter", 0));
	}

	@Test
	public void clearRemovesOneKeyOrAll() throws Exception {
		_data.set("kept", "1");
		_data.set("dropped", "2");
		_data.clear("dropped");
		assertEquals("1", _data.get("kept", 0));
		assertEmpty("dropped");
		_data.clear();
		assertEmpty("kept");
	}

	@Test
	public void readWaitsForAWriteFromAnotherInstance() throws Exception {
		// The wait and the write go through two separate instances, as they would for two clients.
		SharedData reader = new SharedDataImpl("localhost", _port);
		CompletableFuture<String> read = CompletableFuture.supplyAsync(() -> {
			try {
				return reader.removeFirst("waiting", 5000);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Gives the read time to begin waiting before the write; if the write came first, the read
		// would still pass without having waited.
		Thread.sleep(200);
		_data.addLast("waiting", "woken");
		assertEquals("woken", read.get());
	}

	@Test
	public void readWhoseWaitRunsOutThrows() throws Exception {
		long start = System.currentTimeMillis();
		assertEmpty("never-written");
		// The failure came only after at least the full 100 ms timeout.
		assertTrue(System.currentTimeMillis() - start >= 100);
	}

	@Test
	public void callsWorkOverTls() throws Exception {
		// A fresh self-signed RSA key pair for localhost in a temporary key store.
		File keyStore = Files.createTempDirectory("stand-in").resolve("stand-in.p12").toFile();
		Process keytool = new ProcessBuilder(JAVA_BIN + "keytool", "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "2", "-keystore", keyStore.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		int port = start("-Djavax.net.ssl.keyStore=" + keyStore.getPath(), "-Djavax.net.ssl.keyStorePassword=changeit");

		// a plain instance sends first: the secure one must not take its pool
		try {
			new SharedDataImpl("localhost", port).set("secure-value", "plain");
			fail("a plain call reached the TLS stand-in");
		} catch (FatalCommunicationException e) {
		}
		// The third argument true selects TLS.
		SharedData secure = new SharedDataImpl("localhost", port, true);
		secure.addLast("secure", "queued");
		secure.set("secure-value", "set");
		assertEquals("queued", secure.removeFirst("secure", 0));
		assertEquals("set", secure.get("secure-value", 0));
	}

	// a read of an empty key waits 100 ms, then the reply that nothing came makes the call throw
	private static void assertEmpty(String key) throws Exception {
		try {
			// Only BadValueException is caught; any other exception propagates and fails the test.
			_data.get(key, 100);
			fail(key + " still holds a value");
		} catch (BadValueException e) {
		}
	}
}
