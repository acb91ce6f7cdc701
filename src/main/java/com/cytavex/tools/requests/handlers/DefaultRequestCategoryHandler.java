/*
 * Fixed category set: one category, id 0 with 3 threads, also reported as the default. The list is
 * built once per handler, and getCategories returns that same instance, so a caller's edits to it
 * persist.
 */
package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

/**
 * A single default category of three threads.
 */
public class DefaultRequestCategoryHandler extends RequestCategoryHandler {

	public static final int DEFAULT_CATEGORY_ID = 0;

	private ArrayList<RequestCategory> mCategories = new ArrayList<RequestCategory>();

	public DefaultRequestCategoryHandler() {
		mCategories.add(new RequestCategory(DEFAULT_CATEGORY_ID, "Default", 3));
	}

	@Override
	public ArrayList<RequestCategory> getCategories() {
		return mCategories;
	}

	@Override
	public int getDefaultCategoryId() {
		return DEFAULT_CATEGORY_ID;
	}
}
