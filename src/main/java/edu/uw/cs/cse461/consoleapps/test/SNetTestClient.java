/*
 * Runs an SNet client test. The constructor reads the node config, builds an SNetFullController
 * rooted at a fixed test directory, loads a named suite of data sets, and registers fetchUpdates
 * and fetchPhoto RPC handlers that forward to the controller. run() clears the database and walks
 * the chain of data sets, fetching from each set's server and printing pass or fail lines for the
 * community and photo tables. It then calls its own fetchUpdates handler over RPC and checks a
 * callBack reply from the configured test server against the local database.
 */
package edu.uw.cs.cse461.consoleapps.test;

import edu.uw.cs.cse461.db461.DB461;
import edu.uw.cs.cse461.httpd.HTTPProviderInterface;
import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.base.NetLoadable;
import edu.uw.cs.cse461.net.ddns.DDNSFullName;
import edu.uw.cs.cse461.net.ddns.DDNSRRecord;
import edu.uw.cs.cse461.net.ddns.DDNSResolverService;
import edu.uw.cs.cse461.net.rpc.RPCCall;
import edu.uw.cs.cse461.net.rpc.RPCCallableMethod;
import edu.uw.cs.cse461.net.rpc.RPCService;
import edu.uw.cs.cse461.snet.CommunityRecord;
import edu.uw.cs.cse461.snet.PhotoRecord;
import edu.uw.cs.cse461.snet.SNetControllerInterface;
import edu.uw.cs.cse461.snet.SNetDB461;
import edu.uw.cs.cse461.snet.SNetDataSet;
import edu.uw.cs.cse461.snet.SNetFullController;
import edu.uw.cs.cse461.snet.SNetRWControllerInterface;
import edu.uw.cs.cse461.util.IPFinder;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test client for SNet
 *
 */
public class SNetTestClient extends NetLoadable.NetLoadableConsoleApp implements HTTPProviderInterface {
    
    private static final String TAG="SNetTesterClient";
    /**
     * Base directory handed to the controller; the gallery directory and database name are read
     * back from the controller rather than built here.
     */
    private static final String SNETTESTBASEDIR = "../ConsoleRunTest";
    private RPCCallableMethod fetchupdates;
    private RPCCallableMethod fetchphoto;
    private File mGalleryDirFile;
    /**
     * Both RPC handlers and httpServe forward to this controller, so it is created before the
     * handlers are registered.
     */
    private SNetRWControllerInterface mSNetController;  // underlying controller implementaion

    /**
     * Data sets of the loaded suite keyed by name; run() follows nextDataSetName links through
     * this map, starting at mInitialDSName.
     */
    private HashMap<String, SNetDataSet> mDataSetMap;
    private String mInitialDSName;
    /**
     * Set inside the run() loop body before the loop step reads its nextDataSetName to choose the
     * following data set.
     */
    private SNetDataSet mActiveDataSet;
    
    /**
     * Maps each photo hash to the file location that _testPhotoExists found in PHOTOTABLE. Entries
     * build up across data sets so that _testPhotoDoesntExist can later check that a file recorded
     * earlier is gone. The map is recreated at the start of each run().
     */
    private HashMap<Integer, File> mPhotoHashToFileMap;
    private String mMySNetName;

    /**
     * One printed test outcome; it starts as passed and is only marked failed, with an exception
     * message as explanation, in the catch blocks of the check methods.
     */
    static class TestResult {
        public boolean passed;
        public String testLabel;
        public String failureExplanation;
        
        TestResult(String label) {
            testLabel = label;
            passed = true;
        }
        
        /**
         * Yields "label: passed" or "label: failed: reason", e.g. "Photo record exists (5):
         * failed: No entry in PHOTOTABLE for 5".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder(testLabel).append(": ");
            if (passed)
                sb.append("passed");
            else sb.append("failed: ").append(failureExplanation);
            return sb.toString();
        }
    }
    
    // need to pass this off to the SNet Controller - that's where the HTML generation code will live
    public String httpServe(String[] uriVec) throws DB461.DB461Exception {
        return mSNetController.httpServe(uriVec);
    }
    
    /**
     * Constructor.  Looks in the config file for SNet keywords (snet.name, test.snet.testsuite,
     * test.snet.initialdataset) and registers the RPC handlers.
     * @throws Exception  if a required config entry, the test suite or the RPC service is missing
     *  
     */
    public SNetTestClient() throws Exception {
        super("snet");
        // snet.name is mandatory: it names the controller and is also the srcname and destname of
        // the self-test RPC in run().
        mMySNetName = NetBase.theNetBase().config().getProperty("snet.name");
        if (mMySNetName == null) {
            throw new Exception("No snet.name entry in config file, but one is required.  (E.g., snet.name=ab.snet.uw12au.cse461.)");
        }
        mSNetController = new SNetFullController(mMySNetName, SNETTESTBASEDIR);
        // The gallery directory comes from the controller, so the controller must be built first.
        mGalleryDirFile = new File(mSNetController.SNetDirName());
        
        String testSuiteName = NetBase.theNetBase().config().getProperty("test.snet.testsuite");
        if (testSuiteName == null)
            throw new Exception("Config property test.snet.testsuite is missing");
        // getTestSuite returns null for any name but "uw12au", and that null becomes a constructor
        // failure here.
        mDataSetMap = SNetTestData.getTestSuite(testSuiteName);
        if (mDataSetMap == null) {
            throw new Exception("Config file specifies test suite '" + testSuiteName + "' but it doesn't exist");
        }
        
        // This value is not null-checked; if it is absent, the run() loop starts with a null name
        // and replays no data sets.
        mInitialDSName = NetBase.theNetBase().config().getProperty("test.snet.initialdataset");
        mActiveDataSet = null;

        // create callable objects for each asynchronous operation in the SNet
        fetchupdates = new RPCCallableMethod(this,"_rpcFetchUpdates");
        // Handlers are named here by string, so these literals must match the public methods
        // _rpcFetchUpdates and _rpcFetchPhoto below.
        fetchphoto = new RPCCallableMethod(this,"_rpcFetchPhoto");

        // register handler functions for asynchronous operations
        RPCService rpcService = (RPCService) NetBase.theNetBase().getService("rpc");
        if (rpcService == null) {
            throw new Exception("The SNetTester app requires that the RPC resolver service be loaded");
        }
        // run() later reaches the "fetchUpdates" handler through an RPC to the local address and
        // port with service name "snet".
        rpcService.registerHandler(loadablename(), "fetchUpdates", fetchupdates);
        rpcService.registerHandler(loadablename(), "fetchPhoto", fetchphoto);
        
        // register with the proxy
        mSNetController.registerMyNameAs (SNetControllerInterface.ProxyRegisterNameType.ME);
    }
    
    /**
     * Checks each expected community record by name: it must exist locally with the same
     * generation, chosenPhotoHash and myPhotoHash. It then checks that each negative name has no
     * record. Results are printed indented, and the last one built is returned, or null when both
     * inputs are null.
     */
    private TestResult verifyDB(final SNetDB461 db, final SNetDataSet.InMemory_CommunityTable communityVerifyData,
            final String[] communityNegativeData) {
        TestResult result = null;
        
        try {
            // Check all positive community table records
            if (communityVerifyData != null) {
                for (String nameStr: communityVerifyData.keySet()) {
                    try {
                        result = new TestResult("Community record exists for " + nameStr);
                        CommunityRecord verifyRecord = communityVerifyData.get(nameStr);
                        // Lookup builds a DDNSFullName from the map key, so keys must be full
                        // names such as "testA.".
                        CommunityRecord localRecord = db.COMMUNITYTABLE.readOne(new DDNSFullName(nameStr));
                        if (localRecord == null)
                            throw new Exception("No local community record found for " + nameStr);
                        if (localRecord.generation != verifyRecord.generation)
                            throw new Exception("Generation " + localRecord.generation + " should be " + verifyRecord.generation);
                        if (localRecord.chosenPhotoHash != verifyRecord.chosenPhotoHash)
                            throw new Exception("Chosen photo hash " + localRecord.chosenPhotoHash + " should be " + verifyRecord.chosenPhotoHash);
                        if (localRecord.myPhotoHash != verifyRecord.myPhotoHash)
                            throw new Exception("My photo hash " + localRecord.myPhotoHash + " should be " + verifyRecord.myPhotoHash);
                    } catch (Exception e) {
                        // Each failed check arrives as an exception whose message becomes the
                        // explanation; the loop then goes on to the next name.
                        result.passed = false;
                        result.failureExplanation = e.getMessage();
                    }
                    System.out.println("\t" + result.toString());
                }
            }
            
            // Check all negative community table records
            if (communityNegativeData != null) {
                try {
                    for (String nameStr: communityNegativeData) {
                        result = new TestResult("Community record doesn't exist for " + nameStr);
                        CommunityRecord localRecord = db.COMMUNITYTABLE.readOne(new DDNSFullName(nameStr));
                        if (localRecord != null)
                            throw new Exception("Community table record exists");
                    }
                } catch (Exception e) {
                    result.passed = false;
                    result.failureExplanation = e.getMessage();
                }
                System.out.println("\t" + result.toString());
            }
        } catch (Exception e) {
            System.out.println("Unexpected exception in checkDBState: " + e.getMessage());
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Runs one existence check per expected photo record and one absence check per negative hash;
     * the checks print their own results. photoTable is iterated without a null check, while
     * photoNegatives may be null.
     */
    private void verifyPhotos(final SNetDB461 db, final SNetDataSet.InMemory_PhotoTable photoTable, final int[] photoNegatives) {
        // Check all positive photo table records
        for (PhotoRecord verifyRecord: photoTable.values()) {
            _testPhotoExists(db, verifyRecord);
        }
        if (photoNegatives != null) {
            for (int hash: photoNegatives) {
                _testPhotoDoesntExist(db, hash);
            }
        }
    }
    
    /**
     * Passes when PHOTOTABLE has a row for the hash and its file matches the expectation. If the
     * expected record has a file, the stored file must exist and rehash to the same value; if not,
     * the stored row must have no file.
     */
    private TestResult _testPhotoExists(final SNetDB461 db, final PhotoRecord verifyRecord) {
        TestResult result = null;
        try {
            int photoHash = verifyRecord.hash;
            result = new TestResult("Photo record exists (" + photoHash + ")");
            PhotoRecord photoRec = db.PHOTOTABLE.readOne(photoHash);
            if (photoRec == null) {
                throw new Exception("No entry in PHOTOTABLE for " + photoHash);
            }
            // Recorded before the file checks, so even a failing photo leaves its stored location,
            // possibly null, for later absence checks.
            mPhotoHashToFileMap.put(photoHash, photoRec.file);
            // check that the photo exists in the gallery
            if (verifyRecord.file != null) {
                if (photoRec.file == null) {
                    throw new Exception("No file location recorded for this photo");
                }
                if (!photoRec.file.exists()) {
                    throw new Exception("Recorded file location '" + photoRec.file.getAbsolutePath() + "' doesn't exist.");
                }
                // check that it has the right hash
                SNetDB461.Photo photo = new SNetDB461.Photo(photoRec.file);
                if (photo.hash() != photoHash) {
                    throw new Exception("Photo file exists (" + photoRec.file.getAbsolutePath() + ") but has wrong hash: "
                            + photo.hash());
                }
            } else {
                // The photo isn't supposed to be in the gallery.
                if (photoRec.file != null) {
                    throw new Exception("Photo file shouldn't exist but does (" + photoRec.file.getAbsolutePath() + ")");
                }
            }

        } catch (Exception e) {
            result.passed = false;
            result.failureExplanation = e.getMessage();
        }
        System.out.println("\t" + result.toString());
        
        return result;
    }
    
    /**
     * Passes when PHOTOTABLE has no row for the hash and any file seen for it earlier no longer
     * exists. For example, initialSet records files for SMALL_FILE_HASH and LARGE_FILE_HASH, and
     * replaceSet lists both as negatives, so those files must be gone by then.
     */
    private TestResult _testPhotoDoesntExist(final SNetDB461 db, int photoHash) {
        TestResult result = null; 
        try {
            result = new TestResult("Photo record doesn't exist (" + photoHash + ")");
            PhotoRecord photoRec = db.PHOTOTABLE.readOne(photoHash);
            if (photoRec != null) {
                throw new Exception("A PHOTOTABLE entry exists: " + photoRec);            
            }
            // No file may have been recorded for this hash
            File thisFile = mPhotoHashToFileMap.get(photoHash);
            // A hash never seen by _testPhotoExists has no entry here, so only the table check
            // applies to it.
            if (thisFile != null) {
                if (thisFile.exists()) {
                    throw new Exception("Photo file (" + thisFile.getAbsolutePath() + " still exists");
                }
            }

        } catch (Exception e) {
            result.passed = false;
            result.failureExplanation = e.getMessage();
        }
        System.out.println("\t" + result.toString());
        
        return result;
    }
    
    // Replays the configured data sets against the SNet server and checks the local database state
    @Override
    public void run() {
        System.out.println(mSNetController.getStatusMsg(true));
        // Reset on each run so that file locations from a previous run cannot affect this run's
        // absence checks.
        mPhotoHashToFileMap = new HashMap<Integer, File>();
        SNetDB461 db = null;
        System.out.println("SNet server directory is '" + mSNetController.SNetDirName() + "'");
        System.out.println("DBName is '" + mSNetController.DBName() + "'");
        try {
            // Here begins the core testing logic for the SNet client
            db = new SNetDB461(mSNetController.DBName());

            // Start from an empty, consistent database
            mSNetController.clear();
            mSNetController.fixDB(mGalleryDirFile);
            
            // Replay a conversation with our SNet server partner
            for (String activeDataSetName = mInitialDSName; activeDataSetName != null; activeDataSetName = mActiveDataSet.nextDataSetName) {
                System.out.println("\nData set name = " + activeDataSetName);
                mActiveDataSet = mDataSetMap.get(activeDataSetName);
                if (mActiveDataSet == null) {
                    // A name missing from the suite ends the whole run through the outer catch.
                    throw new Exception("Data set " + activeDataSetName + " doesn't exist");
                }
                // Each data set names its own server, e.g. "initialSet.snet.test.", so each step
                // fetches from a different partner.
                mSNetController.fetchUpdatesCaller(mActiveDataSet.snetServerName, mGalleryDirFile);
                
                // Verify the community and photo tables: compare the positive stuff that's there and make sure the negative stuff isn't there
                verifyDB(db, mActiveDataSet.communityVerifyData, mActiveDataSet.communityNegatives);
                // Friends are marked after the community check and before the second fetch, so the
                // photo check sees the state that second fetch leaves with those friends in place.
                if (mActiveDataSet.newFriends != null) {
                    for (String newFriend: mActiveDataSet.newFriends) {
                        mSNetController.setFriend(new DDNSFullName(newFriend), true);
                    }
                }
                mSNetController.fetchUpdatesCaller(mActiveDataSet.snetServerName, mGalleryDirFile);
                
                verifyPhotos(db, mActiveDataSet.photoVerifyData, mActiveDataSet.photoNegatives);
            }
            System.out.println("\n" + db.toString());
            
            
            // now, test fetch updates by calling our own fetchUpdates handler
            JSONObject communityMap = new JSONObject();
            JSONArray needPhotoArray = new JSONArray();
            JSONObject selfArgs = new JSONObject()
                .put("community", communityMap)
                .put("needphotos", needPhotoArray)
                .put("destname", mMySNetName)
                .put("srcname", mMySNetName);
            JSONObject reply = RPCCall.invoke(IPFinder.localIP(), ((RPCService) NetBase.theNetBase().getService("rpc")).localPort(), "snet", "fetchUpdates", selfArgs);
            System.out.println(reply.toString());
            
            
            // OK, finally, test a callback...
			String serverName = NetBase.theNetBase().config().getProperty("test.snet.server.name");
			JSONObject args = new JSONObject()
					.put("srcname", mMySNetName)
					.put("destname", serverName);
			DDNSResolverService ddnsResolver = (DDNSResolverService) NetBase.theNetBase().getService("ddnsresolver");
			if (ddnsResolver == null) throw new Exception("No DDNS resolver running on this node");
			DDNSRRecord.ARecord serverAddr = ddnsResolver.resolve(serverName);

			reply = RPCCall.invoke(serverAddr.ip(),serverAddr.port(),"snet","callBack",args);
			System.out.println("callBack returned: ");
			System.out.println(reply.toString());
			
			// Each returned community entry is compared with the local row of the same name on
			// generation, myphotohash and chosenphotohash. The try inside the loop lets one
			// mismatch print Failed without stopping the remaining entries.
			JSONArray community = reply.getJSONArray("community");
			for (int index = 0; index < community.length(); ++index) {
			    try {
			        JSONObject recObj = community.getJSONObject(index);
			        String name = recObj.optString("name");
			        CommunityRecord record = db.COMMUNITYTABLE.readOne(new DDNSFullName(name));
			        System.out.print ("\t" + name + ": ");
			        if (record == null)
			            throw new Exception (" Not in local db");
			        if (recObj.getInt("generation") != record.generation)
			            throw new Exception("Generation mismatch");
			        if (recObj.getInt("myphotohash") != record.myPhotoHash)
			            throw new Exception("myPhotoHash mismatch");
			        if (recObj.getInt("chosenphotohash") != record.chosenPhotoHash)
			            throw new Exception("chosenPhotoHash mismatch");
			        System.out.println("Passed");
			    } catch (Exception e) {
			        System.out.println("Failed: " + e.getMessage());
			    }
			}

        } catch (Exception e) {
            // Any exception outside the per-check try blocks ends the run here, which skips later
            // data sets and RPC tests.
            System.out.println("Unexpected exception in run(): " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The database handle is discarded whether or not the run completed.
            if (db != null)
                db.discard();
        }
    }
    
    
    /**
     * RPC entry points named in the constructor; each hands its JSON arguments to the controller
     * and returns the controller's reply.
     */
    public JSONObject _rpcFetchUpdates(JSONObject args) throws Exception {
        return mSNetController.fetchUpdatesCallee(args);
    }
    
    public JSONObject _rpcFetchPhoto(JSONObject args) throws Exception {
        return mSNetController.fetchPhotoCallee(args);
    }
    
}
