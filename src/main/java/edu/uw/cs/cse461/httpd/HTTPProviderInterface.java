package edu.uw.cs.cse461.httpd;

import edu.uw.cs.cse461.db461.DB461;

/**
 * An app or service whose pages the httpd service serves: GET /NAME/... hands the path, split on
 * "/", to the loadable named NAME.
 */
public interface HTTPProviderInterface {
	String httpServe(String[] uriVec) throws DB461.DB461Exception;
}
