package edu.uw.cs.cse461.util;

import edu.uw.cs.cse461.net.base.NetBase;

/**
 * The address this node serves on: the config's net.hostip, 127.0.0.1 when it is unset.
 */
public class IPFinder {
	public static String localIP() {
		return NetBase.theNetBase().config().getProperty("net.hostip", "127.0.0.1");
	}
}
