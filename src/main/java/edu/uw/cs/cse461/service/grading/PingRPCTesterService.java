package edu.uw.cs.cse461.service.grading;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.rpc.RPCCallableMethod;
import edu.uw.cs.cse461.net.rpc.RPCService;
import edu.uw.cs.cse461.service.EchoRPCService;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Tester service implementation for testing a student RPC implementation, if needed.
 */
public class PingRPCTesterService extends AbstractTesterService {
	private static final String TAG="PingRPCTesterService";
	public static final String TESTNUM_KEY = "testnum";
	public static final int SOCKET_TIMEOUT = 2*1000;

	// one row per test (see testnum); the length of TEST_DESCRIPTION_VEC is how many tests there are.
	public static final int[][] TEST_DESCRIPTION_VEC={{0,1},{0,5},{-1,3},{500,5},{5000,3},{15000, 2}};

	private RPCCallableMethod ping;
	private RPCCallableMethod mExistingHandler;
	
	/**
	 * Create service instance and register its entry point method(s) with the RPC service.
	 * @throws Exception
	 */
	public PingRPCTesterService() throws Exception {
		// Uses the "echorpc" name, so registering "echo" below takes over that endpoint. The
		// handler already there is kept first for fall-through.
		super("echorpc");
		
		RPCService existingRPCService = (RPCService)NetBase.theNetBase().getService("rpc");
		if (existingRPCService == null) throw new Exception("There is no RPC service running");
		mExistingHandler = existingRPCService.getRegistrationFor(this.loadablename(), "echo");
		
		ping = new RPCCallableMethod(this, "_echo");
		existingRPCService.registerHandler(loadablename(), "echo", ping);
	}
	
	// supports a testnum argument.  If the header tag isn't "test", calls through the previously installed handler
	public JSONObject _echo(JSONObject args) throws Exception {	
		JSONObject header = args.optJSONObject(EchoRPCService.HEADER_KEY);
		if (header!=null && header.has("tag") && header.getString("tag").equalsIgnoreCase("test")) {
			if (!header.has(TESTNUM_KEY)) throw new Exception("Required argument testnum missing");
			// Column 0 of the row decides the outcome: negative throws, positive sleeps that many
			// milliseconds, and zero replies at once.
			int testNum = header.optInt(TESTNUM_KEY);
			
			if(TEST_DESCRIPTION_VEC[testNum][0]<0)
				throw new Exception("Test requests exception");
			else if(TEST_DESCRIPTION_VEC[testNum][0]>0)
				Thread.sleep(TEST_DESCRIPTION_VEC[testNum][0]);		
				
			// This replaces the whole header object with the string "okay", unlike EchoRPCService,
			// which only rewrites the tag inside the header.
			args.put(EchoRPCService.HEADER_KEY, "okay");
			return args;
		} else {
			if (mExistingHandler != null) {
				try {
					return mExistingHandler.handleCall(args);
				} catch (InvocationTargetException e) {
					// Rethrows with the earlier handler's own message rather than the reflection
					// wrapper.
					throw new Exception(e.getTargetException().getMessage());
				}
			} else {
				throw new Exception("Wrong or missing header value and no previously registered handler: '" + header + "'");
			}
		}
	}
	
}
