/*
 * Keeps a node's community and photo tables in step with its peers and its gallery directory.
 * fetchUpdatesCaller sends this node's community and the hashes of friends' photos it lacks to a
 * server found through DDNS. It merges the server's reply with takeCommunity, then downloads each
 * photo the server offers. fetchUpdatesCallee and fetchPhotoCallee are the server side of those
 * two calls. Each reference count changes only through addReference, which removes a photo's row
 * and file when its count drops to zero. The public methods that touch the database are
 * synchronized on the controller, so merges never interleave.
 */
package edu.uw.cs.cse461.snet;

import edu.uw.cs.cse461.db461.DB461.DB461Exception;
import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.ddns.DDNSFullName;
import edu.uw.cs.cse461.net.ddns.DDNSRRecord;
import edu.uw.cs.cse461.net.ddns.DDNSResolverService;
import edu.uw.cs.cse461.net.rpc.RPCCall;
import edu.uw.cs.cse461.net.rpc.RPCService;
import edu.uw.cs.cse461.util.Base64;
import edu.uw.cs.cse461.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SNet controller of a node. Its directory, baseDir/snet/NAME/, is the gallery, photos stored as
 * HASH.jpg, and holds the database. A photo row stands for each hash that a community row names,
 * its refCount counting those references; a photo that loses its last reference loses its row and
 * its file. A received record is taken when its name is new or its generation higher than the
 * stored one, never with generation Integer.MAX_VALUE; friendship is local.
 */
public class SNetFullController implements SNetRWControllerInterface {
	private static final String TAG = "SNetFullController";
	private String mMyName;
	private String mDirName;
	private SNetDB461 mDB;

	public SNetFullController(String snetName, String baseDir) throws DB461Exception {
		mMyName = snetName;
		mDirName = baseDir + "/snet/" + snetName + "/";
		// The directory must exist before SQLite can create snet.db inside it.
		new File(mDirName).mkdirs();
		mDB = new SNetDB461(DBName());
	}

	public String SNetDirName() {
		return mDirName;
	}

	public String DBName() {
		return mDirName + "snet.db";
	}

	public String getStatusMsg(boolean verbose) {
		return "SNet node " + mMyName + (verbose ? " (database " + DBName() + ")" : "");
	}

	public void registerMyNameAs(ProxyRegisterNameType type) throws Exception {
		int port = ((RPCService) NetBase.theNetBase().getService("rpc")).localPort();
		resolver().register(mMyName, port);
	}

	private DDNSResolverService resolver() throws Exception {
		DDNSResolverService resolver = (DDNSResolverService) NetBase.theNetBase().getService("ddnsresolver");
		if (resolver == null) throw new Exception("SNet requires the ddnsresolver service");
		return resolver;
	}

	/**
	 * Leaves only this node's own row: generation 0, no photos and marked as a friend. Because the
	 * row names no photos, the empty photo table stays consistent with it.
	 */
	public synchronized void clear() throws DB461Exception {
		mDB.execute("DELETE FROM community");
		mDB.execute("DELETE FROM photo");
		mDB.COMMUNITYTABLE.write(new CommunityRecord(new DDNSFullName(mMyName), 0, 0, 0, true));
	}

	/**
	 * Sets each photo row's file to galleryDir/HASH.jpg when that file exists, and to null when it
	 * does not; reference counts are not changed.
	 */
	public synchronized void fixDB(File galleryDir) throws DB461Exception {
		for (PhotoRecord photo : mDB.PHOTOTABLE.readAll("")) {
			File file = new File(galleryDir, photo.hash + ".jpg");
			photo.file = file.exists() ? file : null;
			mDB.PHOTOTABLE.write(photo);
		}
	}

	public synchronized void setFriend(DDNSFullName name, boolean isFriend) throws DB461Exception {
		// Only the friend flag changes and the generation stays the same, so this edit is never
		// sent to peers; a name with no row is left as it is.
		mDB.execute("UPDATE community SET isfriend = ? WHERE name = ?", isFriend ? 1 : 0, name.toString());
	}

	public synchronized void fetchUpdatesCaller(String serverName, File galleryDir) throws Exception {
		JSONArray needPhotos = new JSONArray();
		// Asks only for photos that have a row but no file and that are named by a friend's row,
		// either as their own photo or as their chosen photo.
		for (PhotoRecord photo : mDB.PHOTOTABLE.readAll("WHERE file IS NULL AND hash IN (SELECT myphotohash FROM community WHERE isfriend = 1"
				+ " UNION SELECT chosenphotohash FROM community WHERE isfriend = 1)"))
			needPhotos.put(photo.hash);
		DDNSRRecord.ARecord server = resolver().resolve(serverName);
		JSONObject args = new JSONObject().put("community", communityJSON()).put("needphotos", needPhotos)
				.put("srcname", mMyName).put("destname", serverName);
		// The server merges this node's community before it replies, so the community in the reply
		// already includes this node's updates.
		JSONObject reply = RPCCall.invoke(server.ip(), server.port(), "snet", "fetchUpdates", args);
		takeCommunity(reply.getJSONObject("community"));

		JSONArray photoUpdates = reply.getJSONArray("photoupdates");
		for (int i = 0; i < photoUpdates.length(); i++) {
			int hash = photoUpdates.getInt(i);
			// Each offered photo is fetched on a new connection.
			JSONObject photoReply = RPCCall.invoke(server.ip(), server.port(), "snet", "fetchPhoto", new JSONObject().put("photohash", hash));
			byte[] data = Base64.decode(photoReply.getString("photodata"));
			PhotoRecord photo = mDB.PHOTOTABLE.readOne(hash);
			// A photo is stored only if its row still exists after the merge and its bytes hash to
			// the hash that was requested, using the same hash as SNetDB461.Photo.
			if (photo == null || Arrays.hashCode(data) != hash) {
				Log.e(TAG, "Photo " + hash + " from " + serverName + " not stored");
				continue;
			}
			photo.file = new File(galleryDir, hash + ".jpg");
			// The file is written before the row records it, so a failed write leaves the row
			// without a file.
			Files.write(photo.file.toPath(), data);
			mDB.PHOTOTABLE.write(photo);
		}
	}

	/**
	 * Merges the caller's community first, so both the community returned and the photo check
	 * below reflect the caller's records.
	 */
	public synchronized JSONObject fetchUpdatesCallee(JSONObject args) throws Exception {
		takeCommunity(args.getJSONObject("community"));
		JSONArray photoUpdates = new JSONArray();
		JSONArray needPhotos = args.getJSONArray("needphotos");
		for (int i = 0; i < needPhotos.length(); i++) {
			PhotoRecord photo = mDB.PHOTOTABLE.readOne(needPhotos.getInt(i));
			// Offers only hashes this node has a file for; unknown hashes and hashes without a
			// file are dropped without an error.
			if (photo != null && photo.file != null) photoUpdates.put(photo.hash);
		}
		return new JSONObject().put("community", communityJSON()).put("photoupdates", photoUpdates);
	}

	public synchronized JSONObject fetchPhotoCallee(JSONObject args) throws Exception {
		int hash = args.getInt("photohash");
		PhotoRecord photo = mDB.PHOTOTABLE.readOne(hash);
		if (photo == null || photo.file == null) throw new Exception("No photo held for hash " + hash);
		return photo.toJSON();
	}

	private JSONObject communityJSON() throws DB461Exception {
		JSONObject community = new JSONObject();
		// Each record is keyed by its name, and friendship is not included.
		for (CommunityRecord record : mDB.COMMUNITYTABLE.readAll("")) community.put(record.name.toString(), record.toJSON());
		return community;
	}

	private void takeCommunity(JSONObject community) throws DB461Exception {
		for (String name : community.keySet()) {
			JSONObject received = community.getJSONObject(name);
			int generation = received.getInt("generation");
			CommunityRecord old = mDB.COMMUNITYTABLE.readOne(new DDNSFullName(name));
			// A record is skipped if its generation is Integer.MAX_VALUE or not higher than the
			// stored one. For example, stored generation 3 rejects a received 3 and accepts 4.
			if (generation == Integer.MAX_VALUE || (old != null && generation <= old.generation)) continue;
			CommunityRecord record = new CommunityRecord(new DDNSFullName(name), generation, received.getInt("myphotohash"),
					received.getInt("chosenphotohash"), old != null && old.isFriend);
			// New references are added before old ones are removed. If old and new both name hash
			// 5 with count 1, the count goes 1→2→1 and the file survives. In the other order it
			// would reach 0 and the row and file would be deleted.
			addReference(record.myPhotoHash, 1);
			addReference(record.chosenPhotoHash, 1);
			if (old != null) {
				addReference(old.myPhotoHash, -1);
				addReference(old.chosenPhotoHash, -1);
			}
			mDB.COMMUNITYTABLE.write(record);
		}
	}

	private void addReference(int hash, int delta) throws DB461Exception {
		// Hash 0 means no photo, so it is never counted.
		if (hash == 0) return;
		PhotoRecord photo = mDB.PHOTOTABLE.readOne(hash);
		// The first reference creates a row with no file; fetchUpdatesCaller will then request
		// that photo from a peer if the reference comes from a friend.
		if (photo == null) photo = new PhotoRecord(hash, 0, null);
		photo.refCount += delta;
		// At zero or below, the row and any gallery file are removed together.
		if (photo.refCount > 0) {
			mDB.PHOTOTABLE.write(photo);
		} else {
			mDB.PHOTOTABLE.delete(hash);
			if (photo.file != null) photo.file.delete();
		}
	}

	/**
	 * Lists both tables in HTML, one table row per database row; the path segments in uriVec are
	 * not used.
	 */
	public synchronized String httpServe(String[] uriVec) throws DB461Exception {
		StringBuilder sb = new StringBuilder("<html><head><title>SNet ").append(mMyName).append("</title></head><body>\n<h2>Community</h2>\n<table border=\"1\">\n")
				.append("<tr><th>name</th><th>generation</th><th>my photo hash</th><th>chosen photo hash</th><th>friend</th></tr>\n");
		for (CommunityRecord r : mDB.COMMUNITYTABLE.readAll(""))
			sb.append("<tr><td>" + r.name + "</td><td>" + r.generation + "</td><td>" + r.myPhotoHash + "</td><td>" + r.chosenPhotoHash + "</td><td>" + r.isFriend + "</td></tr>\n");
		sb.append("</table>\n<h2>Photos</h2>\n<table border=\"1\">\n<tr><th>hash</th><th>reference count</th><th>file</th></tr>\n");
		for (PhotoRecord p : mDB.PHOTOTABLE.readAll(""))
			sb.append("<tr><td>" + p.hash + "</td><td>" + p.refCount + "</td><td>" + (p.file == null ? "" : p.file) + "</td></tr>\n");
		return sb.append("</table>\n</body></html>\n").toString();
	}
}
