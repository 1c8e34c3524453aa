/*
 * Stand-in for the SNet test server, which can't be had here. Its RPC service "snet" answers
 * fetchUpdates and fetchPhoto from the data sets of the test suite that test.snet.testsuite names,
 * and callBack by calling the caller's own fetchUpdates. At start it registers the data sets' server
 * names and test.snet.server.name with DDNS at its RPC port, and puts its placeholder photos,
 * stubs/photos/, into SNetTestData_uw12au.PhotoDirPath.
 */
package edu.uw.cs.cse461.stubs;

import edu.uw.cs.cse461.consoleapps.test.SNetTestData;
import edu.uw.cs.cse461.consoleapps.test.SNetTestData_uw12au;
import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.base.NetLoadable;
import edu.uw.cs.cse461.net.ddns.DDNSRRecord;
import edu.uw.cs.cse461.net.ddns.DDNSResolverService;
import edu.uw.cs.cse461.net.rpc.RPCCall;
import edu.uw.cs.cse461.net.rpc.RPCCallableMethod;
import edu.uw.cs.cse461.net.rpc.RPCService;
import edu.uw.cs.cse461.snet.CommunityRecord;
import edu.uw.cs.cse461.snet.PhotoRecord;
import edu.uw.cs.cse461.snet.SNetDataSet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNetTestServerStub extends NetLoadable.NetLoadableService {
	private HashMap<String, SNetDataSet> mDataSetMap;

	public SNetTestServerStub() throws Exception {
		super("snettestserver");
		NetBase.Config config = NetBase.theNetBase().config();
		mDataSetMap = SNetTestData.getTestSuite(config.getProperty("test.snet.testsuite"));
		RPCService rpcService = (RPCService) NetBase.theNetBase().getService("rpc");
		for (String method : new String[] { "fetchUpdates", "fetchPhoto", "callBack" })
			rpcService.registerHandler("snet", method, new RPCCallableMethod(this, "_" + method));

		DDNSResolverService resolver = (DDNSResolverService) NetBase.theNetBase().getService("ddnsresolver");
		for (SNetDataSet dataSet : mDataSetMap.values()) resolver.register(dataSet.snetServerName, rpcService.localPort());
		resolver.register(config.getProperty("test.snet.server.name"), rpcService.localPort());

		File photoDir = new File(SNetTestData_uw12au.PhotoDirPath);
		photoDir.mkdirs();
		for (File photo : new File("stubs/photos").listFiles())
			Files.copy(photo.toPath(), new File(photoDir, photo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Answers for the data set that destname (SET.snet.test.) names: its community, and those of
	 * the needed photos that it has a file for.
	 */
	public JSONObject _fetchUpdates(JSONObject args) throws Exception {
		String destName = args.getString("destname");
		SNetDataSet dataSet = mDataSetMap.get(destName.substring(0, destName.indexOf('.')));
		if (dataSet == null) throw new Exception("No data set for '" + destName + "'");
		JSONObject community = new JSONObject();
		for (CommunityRecord record : dataSet.communityFetchData.values()) community.put(record.name.toString(), record.toJSON());
		JSONArray photoUpdates = new JSONArray();
		JSONArray needPhotos = args.getJSONArray("needphotos");
		for (int i = 0; i < needPhotos.length(); i++) {
			PhotoRecord photo = dataSet.photoFetchData.get(needPhotos.getInt(i));
			if (photo != null && photo.file != null) photoUpdates.put(photo.hash);
		}
		return new JSONObject().put("community", community).put("photoupdates", photoUpdates);
	}

	public JSONObject _fetchPhoto(JSONObject args) throws Exception {
		int hash = args.getInt("photohash");
		for (SNetDataSet dataSet : mDataSetMap.values()) {
			PhotoRecord photo = dataSet.photoFetchData.get(hash);
			if (photo != null && photo.file != null) return photo.toJSON();
		}
		throw new Exception("No photo for hash " + hash);
	}

	/**
	 * args {srcname, destname}: calls srcname's fetchUpdates and replies with the community it
	 * returns, {community: [{name, generation, myphotohash, chosenphotohash}]}.
	 */
	public JSONObject _callBack(JSONObject args) throws Exception {
		DDNSRRecord.ARecord caller = ((DDNSResolverService) NetBase.theNetBase().getService("ddnsresolver")).resolve(args.getString("srcname"));
		JSONObject fetchArgs = new JSONObject().put("community", new JSONObject()).put("needphotos", new JSONArray())
				.put("srcname", args.getString("destname")).put("destname", args.getString("srcname"));
		JSONObject community = RPCCall.invoke(caller.ip(), caller.port(), "snet", "fetchUpdates", fetchArgs).getJSONObject("community");
		JSONArray members = new JSONArray();
		for (String name : community.keySet()) members.put(community.getJSONObject(name).put("name", name));
		return new JSONObject().put("community", members);
	}
}
