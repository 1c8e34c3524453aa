package edu.uw.cs.cse461.net.rpc;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * A handler: the named public method, taking and returning a JSONObject, of an object. An exception
 * that the method throws comes out of handleCall wrapped in an InvocationTargetException.
 */
public class RPCCallableMethod {
	private Object mService;
	private Method mMethod;

	public RPCCallableMethod(Object service, String methodName) throws NoSuchMethodException {
		mService = service;
		mMethod = service.getClass().getMethod(methodName, JSONObject.class);
	}

	public JSONObject handleCall(JSONObject args) throws Exception {
		return (JSONObject) mMethod.invoke(mService, args);
	}
}
