package edu.uw.cs.cse461.snet;

import edu.uw.cs.cse461.net.ddns.DDNSFullName;

import org.json.JSONObject;

/**
 * A member of the community. A photo hash of 0 names no photo.
 */
public class CommunityRecord {
	public DDNSFullName name;
	public int generation;
	public int myPhotoHash;
	public int chosenPhotoHash;
	public boolean isFriend;

	public CommunityRecord(DDNSFullName name, int generation, int myPhotoHash, int chosenPhotoHash, boolean isFriend) {
		this.name = name;
		this.generation = generation;
		this.myPhotoHash = myPhotoHash;
		this.chosenPhotoHash = chosenPhotoHash;
		this.isFriend = isFriend;
	}

	/**
	 * The record as fetchUpdates sends it, under its name: friendship never travels.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("generation", generation).put("myphotohash", myPhotoHash).put("chosenphotohash", chosenPhotoHash);
	}

	@Override
	public String toString() {
		return name + " generation=" + generation + " myPhotoHash=" + myPhotoHash + " chosenPhotoHash=" + chosenPhotoHash + " isFriend=" + isFriend;
	}
}
