package edu.uw.cs.cse461.snet;

import edu.uw.cs.cse461.net.ddns.DDNSFullName;

import java.io.File;

import org.json.JSONObject;

/**
 * The SNet controller's changes to its database: the updates it fetches and the ones it is sent.
 */
public interface SNetRWControllerInterface extends SNetControllerInterface {
	/**
	 * Empties both tables and puts back this node's own record.
	 */
	void clear() throws Exception;

	/**
	 * Gives each photo row the gallery file of its hash where one exists, else none.
	 */
	void fixDB(File galleryDir) throws Exception;

	void setFriend(DDNSFullName name, boolean isFriend) throws Exception;

	/**
	 * Exchanges updates with the named SNet server, then fetches the photos it offers into galleryDir.
	 */
	void fetchUpdatesCaller(String serverName, File galleryDir) throws Exception;

	/**
	 * args {community, needphotos, srcname, destname}; takes the records and replies
	 * {community, photoupdates}.
	 */
	JSONObject fetchUpdatesCallee(JSONObject args) throws Exception;
}
