package com.valvatix.messaging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import javax.net.ssl.SSLSocketFactory;

/**
   This class represents one open connection to the shared data server, over which
   messages are written and their replies read, one call after another.  Each message
   goes over the wire as its length followed by its fields.
 */
public class MessageStream {

	private Socket _socket;

	private DataInputStream _in;

	private DataOutputStream _out;

	/**
	   Creates a message stream over a connected socket.
	   @param socket The socket to pass messages over.
	   @throws IOException
	 */
	public MessageStream(Socket socket) throws IOException {
		_socket = socket;
		_in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	   Connects to the host over plain TCP.
	   @param host The host name to connect to.
	   @param port The port to use when connecting to the host.
	   @return The message stream for the connection.
	   @throws IOException If the connection fails.
	 */
	public static MessageStream createClientStream(String host, int port) throws IOException {
		return new MessageStream(new Socket(host, port));
	}

	/**
	   Connects to the host over TLS, with the JVM's default SSL settings.
	   @param host The host name to connect to.
	   @param port The port to use when connecting to the host.
	   @return The message stream for the connection.
	   @throws IOException If the connection fails.
	 */
	public static MessageStream createSecureClientStream(String host, int port) throws IOException {
		return new MessageStream(SSLSocketFactory.getDefault().createSocket(host, port));
	}

	/**
	   Sends one whole message.
	   @param message The message to send.
	   @throws IOException
	 */
	public void write(Message message) throws IOException {
		byte[] body = message.getBytes();
		_out.writeInt(body.length);
		_out.write(body);
		_out.flush();
	}

	/**
	   Waits for one whole message and returns it.
	   @return The message read.
	   @throws IOException If the connection fails or is closed.
	 */
	public Message read() throws IOException {
		byte[] body = new byte[_in.readInt()];
		_in.readFully(body);
		return new Message(body);
	}

	/**
	   Closes the connection.
	   @throws IOException
	 */
	public void close() throws IOException {
		_socket.close();
	}
}
