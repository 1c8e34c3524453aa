package edu.uw.cs.cse461.service.grading;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.rpc.RPCCallableMethod;
import edu.uw.cs.cse461.net.rpc.RPCService;
import edu.uw.cs.cse461.service.EchoRPCService;
import edu.uw.cs.cse461.util.Base64;
import edu.uw.cs.cse461.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Tester service implementation for testing a student RPC implementation, if needed.
 */
public class DataXferRPCTesterService extends AbstractTesterService {
	private static final String TAG="DataXferRPCTesterService";
	public static final String TESTNUM_KEY = "testnum";
	public static final String XFERLENGTH_KEY = "xferLength";

	// one row per test (see testnum); the length of TEST_DESCRIPTION_VEC is how many tests there are.
	private static final double[][] TEST_DESCRIPTION_VEC = {{0,1},{0,5},{-1,3},{500,5},{5000,3},{15000, 2}};
	
	private static final int[] XFER_AMTS = {10000, 2*10000};

	private RPCCallableMethod mExistingHandler;
	
	/**
	 * Create service instance and register its entry point method(s) with the RPC service.
	 * @throws Exception
	 */
	public DataXferRPCTesterService() throws Exception {
		super("dataxferrpc");
		
		RPCService existingRPCService = (RPCService)NetBase.theNetBase().getService("rpc");
		if (existingRPCService == null) throw new Exception("There is no RPC service running");
		// This must run before registerHandler below so it holds the handler that was there
		// earlier (or null), not this service's own one.
		mExistingHandler = existingRPCService.getRegistrationFor(this.loadablename(), "dataxfer");
		
		RPCCallableMethod dataXfer = new RPCCallableMethod(this, "_dataxfer");
		existingRPCService.registerHandler(loadablename(), "dataxfer", dataXfer);
	}
	
	public JSONObject _dataxfer(JSONObject args) throws Exception {
		Log.d(TAG, "TCP connect");
			
			if (args == null) {
				return null;
			}
				JSONObject header = args.optJSONObject(EchoRPCService.HEADER_KEY);
				// Calls not tagged "test" fall through to the earlier handler in the else branch.
				if (header!=null && header.has("tag") && header.getString("tag").equalsIgnoreCase("test")) {
					
					// get testnum
					if (!header.has(TESTNUM_KEY)) throw new Exception("Required argument "+TESTNUM_KEY+ " missing");
					// With org.json, optInt yields 0 for a value that is not a number, so such a
					// testnum runs test 0.
					int testNum = header.optInt(TESTNUM_KEY);

					// make sure testnum is in range
					if (testNum<0 || testNum>=TEST_DESCRIPTION_VEC.length) throw new Exception("Test number " + testNum + " is out of bounds: 0 to " + TEST_DESCRIPTION_VEC.length);
					
					int xferLength;
					if (!args.has(XFERLENGTH_KEY)) throw new IOException("Invalid arguments: missing " + XFERLENGTH_KEY + " argument");
		
					// getInt throws if the value is not convertible to an int.
					xferLength = args.getInt(XFERLENGTH_KEY);
					
					// check that xferLength is in bounds (maxlength config var)
					int maxLen = NetBase.theNetBase().config().getAsInt("dataxferrpc.maxlength", 2 * 1024 * 1024);
					// Zero is allowed and gives empty data. The default limit is 2 * 1024 * 1024 =
					// 2,097,152 bytes.
					if (xferLength < 0 || xferLength > maxLen) throw new IOException("Invalid argument: " + XFERLENGTH_KEY + " = " + xferLength);
					
					// create some data of desired size  
					byte[] data = new byte[xferLength];
					// The buffer is all zero bytes; only its length matters. Base64 makes about 4
					// characters per 3 bytes, so 3000 bytes become about 4000 characters.
					String encodedData = Base64.encodeBytes(data,0,data.length);
			         
					// Send the response with the encoded data
					JSONObject result = new JSONObject();
					result.put("data", encodedData);
						return result;
				} else {
					if (mExistingHandler != null) {
						try {
							return mExistingHandler.handleCall(args);
						} catch (InvocationTargetException e) {
							// Unwraps the reflection wrapper so the caller sees the earlier
							// handler's own message.
							throw new Exception(e.getTargetException().getMessage());
						}
					} else {
						throw new Exception("Wrong or missing header value and no previously registered handler: '" + header + "'");
					}
				}
	
	}
	
}
