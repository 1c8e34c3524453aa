/*
 * Frames messages on one TCP socket: each send writes a 4-byte big-endian length, then the
 * payload, then flushes. Each read takes the length and then blocks until that many bytes have
 * arrived. The same handler serves both directions, and the String and int forms are built on the
 * byte form. For example, sendMessage("hi") writes 00 00 00 02 followed by the two UTF-8 bytes.
 */
package edu.uw.cs.cse461.net.tcpmessagehandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Messages over a TCP socket: each is a 4-byte length, then that many bytes. Strings are UTF-8, and
 * an int is a message of 4 bytes.
 */
public class TCPMessageHandler {
	private Socket mSock;
	private DataInputStream mIn;
	private DataOutputStream mOut;

	public TCPMessageHandler(Socket sock) throws IOException {
		mSock = sock;
		// The streams are buffered, so sendMessage must flush or nothing may be sent.
		mIn = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
		mOut = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
	}

	public void sendMessage(byte[] buf) throws IOException {
		mOut.writeInt(buf.length);
		mOut.write(buf);
		mOut.flush();
	}

	public void sendMessage(String str) throws IOException {
		sendMessage(str.getBytes(StandardCharsets.UTF_8));
	}

	public void sendMessage(int value) throws IOException {
		sendMessage(ByteBuffer.allocate(4).putInt(value).array());
	}

	public byte[] readMessageAsBytes() throws IOException {
		byte[] buf = new byte[mIn.readInt()];
		// readFully waits for the whole payload and throws EOFException if the peer closes before
		// it arrives.
		mIn.readFully(buf);
		return buf;
	}

	public String readMessageAsString() throws IOException {
		return new String(readMessageAsBytes(), StandardCharsets.UTF_8);
	}

	public int readMessageAsInt() throws IOException {
		// Reads the first four payload bytes as a big-endian int, the layout sendMessage(int)
		// writes.
		return ByteBuffer.wrap(readMessageAsBytes()).getInt();
	}

	public void close() throws IOException {
		// Closing the socket also closes both streams.
		mSock.close();
	}
}
