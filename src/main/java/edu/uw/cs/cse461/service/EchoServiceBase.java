package edu.uw.cs.cse461.service;

import edu.uw.cs.cse461.net.base.NetLoadable;

/**
 * Base of the echo services.
 */
public abstract class EchoServiceBase extends NetLoadable.NetLoadableService {
	protected EchoServiceBase(String loadableName) {
		super(loadableName);
	}
}
