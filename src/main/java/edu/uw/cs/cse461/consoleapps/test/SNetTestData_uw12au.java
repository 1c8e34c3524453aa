/*
 * Builds the "uw12au" test suite from three SNetDataSet objects keyed initialSet, replaceSet and
 * errorSet. Each names its test server, the community and photo records that server offers, the
 * records the local database should hold afterwards, and names or hashes that must be absent. The
 * sets are linked through nextDataSetName in that order, so SNetTestClient replays them as one
 * conversation. Later expectations depend on state left by earlier sets.
 */
package edu.uw.cs.cse461.consoleapps.test;

import edu.uw.cs.cse461.net.ddns.DDNSFullName;
import edu.uw.cs.cse461.snet.CommunityRecord;
import edu.uw.cs.cse461.snet.PhotoRecord;
import edu.uw.cs.cse461.snet.SNetDataSet;

import java.io.File;
import java.util.HashMap;

public class SNetTestData_uw12au {
    /**
     * Expected photo files are this directory plus the decimal hash plus ".jpg"; e.g.
     * LARGE_FILE_HASH gives "-884080482.jpg", because %d keeps the minus sign.
     */
    public static final String PhotoDirPath = "../ConsoleRunTest/snet/snettesterserver./";
    public static final int SMALL_FILE_HASH = 1834776786;
    public static final int LARGE_FILE_HASH = -884080482;
    public static final int UNWANTED_FILE_HASH = 1924104626;
    public static final int SMALL_FILE_HASH_TWO = -1020289927;
    public static final int NOSUCH_FILE_HASH = 5;
    public static final int BAD_FILE_HASH = 1;
    public static final int FIRST_GENERATION = 1001;
    public static final int SECOND_GENERATION = 1002;
    public static final int THIRD_GENERATION = 1003;
    public static final int IMPOSSIBLE_GENERATION = Integer.MAX_VALUE;
    
    
    public static HashMap<String, SNetDataSet> create() {
        HashMap<String, SNetDataSet> dataSetMap = new HashMap<String, SNetDataSet>();

        String snetTestServerBaseName = "snet.test.";
        String dsKey = "initialSet";
        SNetDataSet initialDS = new SNetDataSet();
        // Server names append the data set key to the base, e.g. "initialSet.snet.test.".
        initialDS.snetServerName = dsKey + "." + snetTestServerBaseName;
        
        initialDS.communityFetchData = new SNetDataSet.InMemory_CommunityTable();
        initialDS.communityFetchData.put("testA.", new CommunityRecord(new DDNSFullName("testA."), FIRST_GENERATION,
                SMALL_FILE_HASH, SMALL_FILE_HASH, true));
        initialDS.communityFetchData.put("testB.", new CommunityRecord(new DDNSFullName("testB."), FIRST_GENERATION,
                LARGE_FILE_HASH, SMALL_FILE_HASH, true));
        initialDS.communityFetchData.put("testC.", new CommunityRecord(new DDNSFullName("testC."), FIRST_GENERATION,
                NOSUCH_FILE_HASH, UNWANTED_FILE_HASH, true));

        // Only testA. and testB. are made friends; testC. is fetched but never befriended.
        initialDS.newFriends = new String[]{"testA.", "testB."};
        // This is the same table object as the fetch data, not a copy, so a change to one shows in
        // both.
        initialDS.communityVerifyData = initialDS.communityFetchData;

        initialDS.photoFetchData = new SNetDataSet.InMemory_PhotoTable();
        initialDS.photoFetchData.put(SMALL_FILE_HASH,
                new PhotoRecord(SMALL_FILE_HASH, 3,
                        new File(PhotoDirPath + String.format("%d", SMALL_FILE_HASH) + ".jpg")));
        initialDS.photoFetchData.put(LARGE_FILE_HASH,
                new PhotoRecord(LARGE_FILE_HASH, 1,
                        new File(PhotoDirPath + String.format("%d", LARGE_FILE_HASH) + ".jpg")));
        // UNWANTED_FILE_HASH is offered with a file here, but photoVerifyData below expects its
        // row to have no file.
        initialDS.photoFetchData.put(UNWANTED_FILE_HASH,
                new PhotoRecord(UNWANTED_FILE_HASH, 1,
                        new File(PhotoDirPath + String.format("%d", UNWANTED_FILE_HASH) + ".jpg")));
        initialDS.photoFetchData.put(NOSUCH_FILE_HASH,
                new PhotoRecord(NOSUCH_FILE_HASH, 2, null));  // won't be found by a fetch

        initialDS.photoVerifyData = new SNetDataSet.InMemory_PhotoTable();
        initialDS.photoVerifyData.put(SMALL_FILE_HASH,
                new PhotoRecord(SMALL_FILE_HASH, 3,
                        new File(PhotoDirPath + String.format("%d", SMALL_FILE_HASH) + ".jpg")));
        initialDS.photoVerifyData.put(LARGE_FILE_HASH,
                new PhotoRecord(LARGE_FILE_HASH, 1,
                        new File(PhotoDirPath + String.format("%d", LARGE_FILE_HASH) + ".jpg")));
        initialDS.photoVerifyData.put(UNWANTED_FILE_HASH,
                new PhotoRecord(UNWANTED_FILE_HASH, 1, null));   // there's no file: we trashed it
        initialDS.photoVerifyData.put(NOSUCH_FILE_HASH,
                new PhotoRecord(NOSUCH_FILE_HASH, 2, null));  // won't be found by a fetch
        initialDS.photoNegatives = null;
        dataSetMap.put(dsKey, initialDS);

        
        dsKey = "replaceSet";
        SNetDataSet replaceDS = new SNetDataSet();
        replaceDS.snetServerName = dsKey + "." + snetTestServerBaseName;
        // Links initialSet to this set; SNetTestClient.run() reads the link to choose what to
        // replay next.
        initialDS.nextDataSetName = dsKey;
        
        replaceDS.communityFetchData = new SNetDataSet.InMemory_CommunityTable();
        replaceDS.communityFetchData.put("testA.", new CommunityRecord(new DDNSFullName("testA."), SECOND_GENERATION,
                SMALL_FILE_HASH_TWO, 0, true));
        replaceDS.communityFetchData.put("testB.", new CommunityRecord(new DDNSFullName("testB."), SECOND_GENERATION,
                0, SMALL_FILE_HASH_TWO, true));
        
        replaceDS.newFriends = null;
        
        // testC. is not in this set's fetch data but is still expected with FIRST_GENERATION, so
        // this check depends on the record left by initialSet.
        replaceDS.communityVerifyData = new SNetDataSet.InMemory_CommunityTable();
        replaceDS.communityVerifyData.put("testA.", new CommunityRecord(new DDNSFullName("testA."), SECOND_GENERATION,
                SMALL_FILE_HASH_TWO, 0, true));
        replaceDS.communityVerifyData.put("testB.", new CommunityRecord(new DDNSFullName("testB."), SECOND_GENERATION,
                0, SMALL_FILE_HASH_TWO, true));
        replaceDS.communityVerifyData.put("testC.", new CommunityRecord(new DDNSFullName("testC."), FIRST_GENERATION,
                NOSUCH_FILE_HASH, UNWANTED_FILE_HASH, true));
        
        replaceDS.photoFetchData = new SNetDataSet.InMemory_PhotoTable();
        replaceDS.photoFetchData.put(SMALL_FILE_HASH_TWO,
                new PhotoRecord(SMALL_FILE_HASH_TWO, 2,
                        new File(PhotoDirPath + String.format("%d", SMALL_FILE_HASH_TWO) + ".jpg")));
        
        // The verify table is the fetch table object itself, so exactly the fetched photo is
        // expected.
        replaceDS.photoVerifyData = replaceDS.photoFetchData;
        // SMALL_FILE_HASH and LARGE_FILE_HASH appear in no community record fetched in this set.
        // Both must now be missing from PHOTOTABLE, and the files recorded for them earlier must
        // be gone.
        replaceDS.photoNegatives = new int[]{SMALL_FILE_HASH, LARGE_FILE_HASH};
        dataSetMap.put(dsKey, replaceDS);
        

        dsKey = "errorSet";
        SNetDataSet errorDS = new SNetDataSet();
        errorDS.snetServerName = dsKey + "." + snetTestServerBaseName;
        replaceDS.nextDataSetName = dsKey;
        
        errorDS.communityFetchData = new SNetDataSet.InMemory_CommunityTable();
        errorDS.communityFetchData.put("testA.", new CommunityRecord(new DDNSFullName("testA."), THIRD_GENERATION,
                BAD_FILE_HASH, SMALL_FILE_HASH_TWO, true));
        // testD. is offered with IMPOSSIBLE_GENERATION, which is Integer.MAX_VALUE, and is listed
        // in communityNegatives, so the client must not store it.
        errorDS.communityFetchData.put("testD.", new CommunityRecord(new DDNSFullName("testD."), IMPOSSIBLE_GENERATION,
                0, 0, true));
        
        errorDS.newFriends = null;
        
        errorDS.communityVerifyData = new SNetDataSet.InMemory_CommunityTable();
        errorDS.communityVerifyData.put("testA.", new CommunityRecord(new DDNSFullName("testA."), THIRD_GENERATION, 
                BAD_FILE_HASH, SMALL_FILE_HASH_TWO, true));
        errorDS.communityNegatives = new String[] { "testD." };

        errorDS.photoFetchData = new SNetDataSet.InMemory_PhotoTable();
        errorDS.photoFetchData.put(BAD_FILE_HASH, new PhotoRecord(BAD_FILE_HASH, 1,
                new File(PhotoDirPath + String.format("%d", BAD_FILE_HASH) + ".jpg")));
        
        // the bad photo should be recorded without a file
        errorDS.photoVerifyData = new SNetDataSet.InMemory_PhotoTable();
        errorDS.photoVerifyData.put(BAD_FILE_HASH, new PhotoRecord(BAD_FILE_HASH, 1, null));
        
        // errorSet is given no nextDataSetName here, so no further link is built after it.
        dataSetMap.put(dsKey, errorDS);
        
        return dataSetMap;
    }
}
