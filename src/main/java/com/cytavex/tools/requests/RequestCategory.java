/*
 * Value holder for a request category's id, name and thread count, set once in the constructor
 * since there are no setters.
 */
package com.cytavex.tools.requests;

/**
 * A category of requests, run by its own pool of getThreadNumber() threads.
 */
public class RequestCategory {

	private int mId;
	private String mName;
	private int mThreadNumber;

	public RequestCategory(int id, String name, int threadNumber) {
		mId = id;
		mName = name;
		mThreadNumber = threadNumber;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getThreadNumber() {
		return mThreadNumber;
	}
}
