/*
 * Stand-in for the DDNS name server, which can't be had here: its RPC service "ddns" registers and
 * resolves names over an in-memory map.
 */
package edu.uw.cs.cse461.stubs;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.base.NetLoadable;
import edu.uw.cs.cse461.net.rpc.RPCCallableMethod;
import edu.uw.cs.cse461.net.rpc.RPCService;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DDNSNameServerStub extends NetLoadable.NetLoadableService {
	private ConcurrentHashMap<String, JSONObject> mAddresses = new ConcurrentHashMap<String, JSONObject>();

	public DDNSNameServerStub() throws Exception {
		super("ddns");
		RPCService rpcService = (RPCService) NetBase.theNetBase().getService("rpc");
		rpcService.registerHandler(loadablename(), "register", new RPCCallableMethod(this, "_register"));
		rpcService.registerHandler(loadablename(), "resolve", new RPCCallableMethod(this, "_resolve"));
	}

	/**
	 * args {name, ip, port}
	 */
	public JSONObject _register(JSONObject args) {
		mAddresses.put(args.getString("name"), new JSONObject().put("ip", args.getString("ip")).put("port", args.getInt("port")));
		return new JSONObject();
	}

	/**
	 * args {name}; replies {ip, port}. An unknown name is an exception.
	 */
	public JSONObject _resolve(JSONObject args) throws Exception {
		JSONObject address = mAddresses.get(args.getString("name"));
		if (address == null) throw new Exception("Unknown name '" + args.getString("name") + "'");
		return address;
	}
}
