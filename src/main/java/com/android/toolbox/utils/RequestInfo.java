/*
 * Mutable record of a sent request: a fixed name, an id set later by the sender, and a map of
 * parameters, all printed together by toString.
 */
package com.android.toolbox.utils;

import java.util.HashMap;

/**
 * What a manager remembers of a request it sent: a name, the queue's id and parameters by key.
 */
public class RequestInfo {

	private final String mName;
	/**
	 * Stays -1 until setId is called.
	 */
	private int mId = -1;
	private final HashMap<String, Object> mParams = new HashMap<String, Object>();

	public RequestInfo(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public void addParam(String key, Object value) {
		// A repeated key replaces the earlier value.
		mParams.put(key, value);
	}

	/** @return the parameter, or null when none was added under key */
	public Object getParam(String key) {
		return mParams.get(key);
	}

	@Override
	public String toString() {
		return mName + " (" + mId + ") " + mParams;
	}
}
