package com.cytavex.tools.requests.listeners;

/**
 * Asked before a request follows a redirection.
 */
public interface IRequestRedirectionListener {

	/**
	 * @param count the redirections followed so far
	 * @return false to refuse the redirection
	 */
	boolean onRedirectionPossible(int id, int count, String location);
}
