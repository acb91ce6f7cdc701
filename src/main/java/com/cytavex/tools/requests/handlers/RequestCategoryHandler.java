/*
 * Base for category sets: subclasses supply the list and the default id, and getCategoryWithId
 * searches that list.
 */
package com.cytavex.tools.requests.handlers;

import com.cytavex.tools.requests.RequestCategory;

import java.util.ArrayList;

/**
 * Defines the categories requests run in, one thread pool each.
 */
public abstract class RequestCategoryHandler {

	public abstract ArrayList<RequestCategory> getCategories();

	public abstract int getDefaultCategoryId();

	/**
	 * @return the category with this id, or null if there is none
	 */
	public RequestCategory getCategoryWithId(int id) {
		// Linear scan in list order, so with duplicate ids the first entry wins.
		for (RequestCategory category : getCategories()) {
			if (category.getId() == id) {
				return category;
			}
		}
		return null;
	}
}
