package edu.uw.cs.cse461.snet;

import edu.uw.cs.cse461.db461.DB461;

import org.json.JSONObject;

/**
 * What an SNet controller shows of its node: its directory and database, its status, its pages and
 * its photos.
 */
public interface SNetControllerInterface {
	enum ProxyRegisterNameType { ME }

	String SNetDirName();

	String DBName();

	String getStatusMsg(boolean verbose);

	String httpServe(String[] uriVec) throws DB461.DB461Exception;

	/**
	 * Registers this node's SNet name with DDNS at its RPC port.
	 */
	void registerMyNameAs(ProxyRegisterNameType type) throws Exception;

	/**
	 * args {photohash}; replies {photohash, photodata: base64}. A photo with no file held is an exception.
	 */
	JSONObject fetchPhotoCallee(JSONObject args) throws Exception;
}
