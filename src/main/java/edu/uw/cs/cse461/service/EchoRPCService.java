package edu.uw.cs.cse461.service;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.rpc.RPCCallableMethod;
import edu.uw.cs.cse461.net.rpc.RPCService;

import org.json.JSONObject;

/**
 * RPC version of the EchoService.
 */
public class EchoRPCService extends EchoServiceBase {
    public static final String HEADER_KEY = "header";
    public static final String HEADER_TAG_KEY = "tag";
    public static final String PAYLOAD_KEY = "payload";
    
	private RPCCallableMethod echo;
	
	/**
	 * Registration of entrypoint method.  Load EchoRPC service using name "echorpc"
	 * 
	 * @throws Exception
	 */
	public EchoRPCService() throws Exception {
		super("echorpc");	
		// The handler is looked up by the method name string, so renaming _echo breaks this
		// registration.
		echo = new RPCCallableMethod(this, "_echo");
		
		((RPCService) NetBase.theNetBase().getService("rpc")).registerHandler(this.loadablename(), "echo", echo);
		
	}
	
	public JSONObject _echo (JSONObject args) throws Exception{
		JSONObject header = args.getJSONObject(HEADER_KEY);
		// The tag match ignores case, so "ECHO" or "Echo" are accepted too.
		if (header!=null && header.has(HEADER_TAG_KEY) && header.getString(HEADER_TAG_KEY).equalsIgnoreCase("echo")) {
		 	// change the tag in the header to that expected by the EchoRPC tester
		   header.put(HEADER_TAG_KEY, "okay");
			// Returns the caller's own args object, now carrying the rewritten tag, not a copy.
			return args;
		}
		throw new Exception("Missing or incorrect header value: '" + header + "'");
	}
	
}
