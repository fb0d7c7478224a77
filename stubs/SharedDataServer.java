/*
   Stand-in for the shared data server, which is another program and not part of this library.
   It keeps the data in memory and answers each call of SharedDataImpl from what it holds,
   one thread per connection, over the library's own Message and MessageStream.
   Start: java -cp target/classes stubs/SharedDataServer.java PORT [--secure]
   With --secure it serves TLS with the key store that javax.net.ssl.keyStore names.
 */
import com.valvatix.messaging.Message;
import com.valvatix.messaging.MessageStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import javax.net.ssl.SSLServerSocketFactory;

public class SharedDataServer {

	// one map of key to entries serves both queues and single values
	private static final HashMap<String, LinkedList<String>> _data = new HashMap<String, LinkedList<String>>();

	public static void main(String[] args) throws IOException {

		int port = Integer.parseInt(args[0]);
		boolean secure = args.length > 1 && args[1].equals("--secure");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket server = secure
				? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, loopback)
				: new ServerSocket(port, 50, loopback);
		System.out.println("Shared data server stand-in listening on " + loopback.getHostAddress() + ":" + port + (secure ? " (TLS)" : ""));

		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	// answers call after call until the client closes the connection
	private static void serve(Socket socket) {
		try {
			MessageStream stream = new MessageStream(socket);
			while (true) {
				stream.write(answer(stream.read()));
			}
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}
	}

	private static Message answer(Message request) throws InterruptedException {

		char call = (char) request.getInt();
		String key = request.getString();

		synchronized (_data) {
			switch (call) {
			case 'a':
			case 'b':
				LinkedList<String> queue = _data.computeIfAbsent(key, k -> new LinkedList<String>());
				if (call == 'a') {
					queue.addFirst(request.getString());
				} else {
					queue.addLast(request.getString());
				}
				_data.notifyAll();
				return reply('A', "");
			case 'i':
				put(key, request.getString());
				return reply('A', "");
			case 'j':
				LinkedList<String> entries = _data.get(key);
				int value;
				try {
					value = (entries == null || entries.isEmpty() ? 0 : Integer.parseInt(entries.getFirst()))
							+ Integer.parseInt(request.getString());
				} catch (NumberFormatException e) {
					return reply('E', "The value of " + key + " is not an integer");
				}
				put(key, Integer.toString(value));
				Message message = reply('A', "");
				message.appendInt(value);
				return message;
			case 'g':
				if (key == null) {
					_data.clear();
				} else {
					_data.remove(key);
				}
				return reply('A', "");
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'h':
				int timeout = request.getInt();
				long deadline = System.currentTimeMillis() + timeout;
				LinkedList<String> found;
				// -1 waits with no limit, 0 does not wait
				while ((found = _data.get(key)) == null || found.isEmpty()) {
					long left = deadline - System.currentTimeMillis();
					if (timeout == -1) {
						_data.wait();
					} else if (left > 0) {
						_data.wait(left);
					} else {
						return reply('T', "No entry for " + key + " within " + timeout + " ms");
					}
				}
				Message result = reply('A', "");
				result.appendString(call == 'c' ? found.removeFirst()
						: call == 'd' ? found.removeLast()
						: call == 'f' ? found.getLast()
						: found.getFirst());
				return result;
			default:
				return reply('E', "Unknown call " + call);
			}
		}
	}

	// the key then holds this one value in place of whatever it held
	private static void put(String key, String value) {
		LinkedList<String> entries = new LinkedList<String>();
		entries.add(value);
		_data.put(key, entries);
		_data.notifyAll();
	}

	private static Message reply(char kind, String text) {
		Message message = new Message();
		message.appendCall(kind);
		message.appendString(text);
		return message;
	}
}
