package edu.uw.cs.cse461.net.ddns;

/**
 * A DDNS resource record.
 */
public class DDNSRRecord {
	/**
	 * The address a name resolves to: an IP and a port.
	 */
	public static class ARecord extends DDNSRRecord {
		private String mIP;
		private int mPort;

		public ARecord(String ip, int port) {
			mIP = ip;
			mPort = port;
		}

		public String ip() {
			return mIP;
		}

		public int port() {
			return mPort;
		}
	}
}
