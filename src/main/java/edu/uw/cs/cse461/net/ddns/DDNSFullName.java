package edu.uw.cs.cse461.net.ddns;

/**
 * A DDNS name, such as "testA." or "initialSet.snet.test.".
 */
public class DDNSFullName {
	private String mName;

	public DDNSFullName(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
