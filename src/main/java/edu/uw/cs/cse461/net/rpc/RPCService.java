/*
 * Accepts RPC connections on a background thread started by the constructor, then serves each
 * connection on a new thread. That thread reads one request, looks up the handler registered for
 * its app and method, and sends back exactly one reply. The reply is OK with the handler's value,
 * or ERROR with a message when the request is malformed, no handler matches or the handler throws.
 * Handlers live in a concurrent map, so registerHandler may run while requests are being served.
 * shutdown closes the server socket, which ends the accept loop.
 */
package edu.uw.cs.cse461.net.rpc;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.base.NetLoadable;
import edu.uw.cs.cse461.net.tcpmessagehandler.TCPMessageHandler;
import edu.uw.cs.cse461.util.IPFinder;
import edu.uw.cs.cse461.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The callee's side of RPC, at IPFinder.localIP() and rpc.server.port (0: any free port). Each
 * connection, served on a thread of its own, carries one request {app, method, args} and its reply,
 * {type: "OK", value} or {type: "ERROR", message}.
 */
public class RPCService extends NetLoadable.NetLoadableService implements Runnable {
	private static final String TAG = "RPCService";
	private ServerSocket mServerSocket;
	/**
	 * Keys join service and method with a dot, e.g. "snet" and "fetchUpdates" give
	 * "snet.fetchUpdates".
	 */
	private ConcurrentHashMap<String, RPCCallableMethod> mHandlers = new ConcurrentHashMap<String, RPCCallableMethod>();

	public RPCService() throws IOException {
		super("rpc");
		int port = NetBase.theNetBase().config().getAsInt("rpc.server.port", 0);
		// The backlog is 50 pending connections. Binding to IPFinder.localIP() means only
		// connections to that address are accepted.
		mServerSocket = new ServerSocket(port, 50, InetAddress.getByName(IPFinder.localIP()));
		new Thread(this).start();
	}

	/**
	 * When rpc.server.port is 0, this returns the port the system actually chose, which is the one
	 * callers must be told.
	 */
	public int localPort() {
		return mServerSocket.getLocalPort();
	}

	public void registerHandler(String serviceName, String method, RPCCallableMethod handler) {
		mHandlers.put(serviceName + "." + method, handler);
	}

	public RPCCallableMethod getRegistrationFor(String serviceName, String method) {
		return mHandlers.get(serviceName + "." + method);
	}

	public void run() {
		// After shutdown closes the socket, accept throws; isClosed is then true, so nothing is
		// logged and the loop exits.
		while (!mServerSocket.isClosed()) {
			try {
				Socket sock = mServerSocket.accept();
				new Thread(() -> serve(sock)).start();
			} catch (IOException e) {
				if (!mServerSocket.isClosed()) Log.e(TAG, "accept failed: " + e.getMessage());
			}
		}
	}

	private void serve(Socket sock) {
		// The socket is closed once the reply has been sent, or when I/O fails.
		try (sock) {
			TCPMessageHandler tcpMH = new TCPMessageHandler(sock);
			JSONObject reply = new JSONObject();
			try {
				JSONObject request = new JSONObject(tcpMH.readMessageAsString());
				RPCCallableMethod handler = getRegistrationFor(request.getString("app"), request.getString("method"));
				if (handler == null) throw new Exception("No handler for " + request.getString("app") + "." + request.getString("method"));
				reply.put("type", "OK").put("value", handler.handleCall(request.getJSONObject("args")));
			} catch (Exception e) {
				// RPCCallableMethod.handleCall wraps a handler's own exception in
				// InvocationTargetException, so it is unwrapped here to return the handler's
				// message rather than the wrapper's.
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				reply.put("type", "ERROR").put("message", cause.getMessage());
			}
			// The reply is sent on both paths; only an I/O failure leaves the caller without one.
			tcpMH.sendMessage(reply.toString());
		} catch (IOException e) {
			Log.e(TAG, "connection failed: " + e.getMessage());
		}
	}

	@Override
	public void shutdown() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
