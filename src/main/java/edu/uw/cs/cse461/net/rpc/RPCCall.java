package edu.uw.cs.cse461.net.rpc;

import edu.uw.cs.cse461.net.tcpmessagehandler.TCPMessageHandler;

import java.net.Socket;

import org.json.JSONObject;

/**
 * The caller's side of RPC: one request and one reply over a connection of its own.
 */
public class RPCCall {
	/**
	 * Returns the handler's reply. An error reply is thrown as an exception with the handler's message.
	 */
	public static JSONObject invoke(String ip, int port, String serviceName, String method, JSONObject args) throws Exception {
		TCPMessageHandler tcpMH = new TCPMessageHandler(new Socket(ip, port));
		try {
			tcpMH.sendMessage(new JSONObject().put("app", serviceName).put("method", method).put("args", args).toString());
			JSONObject reply = new JSONObject(tcpMH.readMessageAsString());
			if (!reply.getString("type").equals("OK")) throw new Exception(reply.optString("message"));
			return reply.optJSONObject("value");
		} finally {
			tcpMH.close();
		}
	}
}
