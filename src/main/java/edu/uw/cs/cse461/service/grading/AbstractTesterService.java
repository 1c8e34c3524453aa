package edu.uw.cs.cse461.service.grading;

import edu.uw.cs.cse461.net.base.NetLoadable;

import org.json.JSONObject;

/**
 * Base of the tester services.
 */
public abstract class AbstractTesterService extends NetLoadable.NetLoadableService {
	protected AbstractTesterService(String loadableName) {
		super(loadableName);
	}

	/**
	 * Reads the header that a TCP tester client sends first, the same header object the RPC testers
	 * read, as JSON text: {"tag":"test","testnum":N}. Returns N; anything else throws.
	 */
	protected int decodeTCPMHHeader(String header) throws Exception {
		JSONObject headerObj = new JSONObject(header);
		if (!headerObj.getString("tag").equalsIgnoreCase("test")) throw new Exception("Wrong header tag: '" + header + "'");
		return headerObj.getInt("testnum");
	}
}
