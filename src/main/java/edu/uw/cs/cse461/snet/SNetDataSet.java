package edu.uw.cs.cse461.snet;

import java.util.HashMap;

/**
 * One step of a test conversation with an SNet server: what the server sends, and what the local
 * database must then hold and not hold.
 */
public class SNetDataSet {
	public static class InMemory_CommunityTable extends HashMap<String, CommunityRecord> {
	}

	public static class InMemory_PhotoTable extends HashMap<Integer, PhotoRecord> {
	}

	public String snetServerName;
	public String nextDataSetName;
	public String[] newFriends;
	public InMemory_CommunityTable communityFetchData;
	public InMemory_CommunityTable communityVerifyData;
	public String[] communityNegatives;
	public InMemory_PhotoTable photoFetchData;
	public InMemory_PhotoTable photoVerifyData;
	public int[] photoNegatives;
}
