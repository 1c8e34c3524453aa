package edu.uw.cs.cse461.net.ddns;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.base.NetLoadable;
import edu.uw.cs.cse461.net.rpc.RPCCall;
import edu.uw.cs.cse461.util.IPFinder;

import org.json.JSONObject;

/**
 * Resolves and registers names at the DDNS name server that ddnsresolver.serverip and
 * ddnsresolver.serverport name, through RPC calls to its service "ddns".
 */
public class DDNSResolverService extends NetLoadable.NetLoadableService {
	public DDNSResolverService() {
		super("ddnsresolver");
	}

	/**
	 * An unknown name is an exception.
	 */
	public DDNSRRecord.ARecord resolve(String name) throws Exception {
		JSONObject reply = callNameServer("resolve", new JSONObject().put("name", name));
		return new DDNSRRecord.ARecord(reply.getString("ip"), reply.getInt("port"));
	}

	/**
	 * Registers the name at this host's IP and the given port.
	 */
	public void register(String name, int port) throws Exception {
		callNameServer("register", new JSONObject().put("name", name).put("ip", IPFinder.localIP()).put("port", port));
	}

	private JSONObject callNameServer(String method, JSONObject args) throws Exception {
		NetBase.Config config = NetBase.theNetBase().config();
		return RPCCall.invoke(config.getProperty("ddnsresolver.serverip"), config.getAsInt("ddnsresolver.serverport", 0), "ddns", method, args);
	}
}
