package edu.uw.cs.cse461.consoleapps.test;

import edu.uw.cs.cse461.snet.SNetDataSet;

import java.util.HashMap;

/**
 * Utility class for looking up test suite data by name
 */
public class SNetTestData {
    
    /**
     * Builds a fresh map on each call. Any name other than "uw12au" gives null.
     */
    public static HashMap<String, SNetDataSet> getTestSuite(String suiteName) {
        if (suiteName.equals("uw12au"))
            return SNetTestData_uw12au.create();
        else return null;
    }
}
