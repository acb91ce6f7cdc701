package com.cytavex.tools.requests.handlers;

import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.params.HttpParams;

import java.util.HashMap;

/**
 * This abstract class gives information about the requests to be made
 */
public abstract class RequestSettingsHandler {

	/**
	 * HTTP parameters can be customised with this method
	 * @return the HTTP parameters to be used on the request
	 */
	public abstract HttpParams getHttpParams();
	
	/**
	 * @return The ClientConnectionManager to be used on the request
	 */
	public abstract ClientConnectionManager getClientConnectionManager();

	/**
	 * Timeout to use for connecting to the host
	 * @return timeout in ms
	 */
	public abstract int getConnectionTimeout();
	
	/**
	 * Timeout to use for receiving data from the host
	 * @return timeout in ms
	 */
	public abstract int getSocketTimeout();
	
	/**
	 * The repository where the downloaded data shall be stored
	 * @return the repository
	 */
	public abstract String getDataDirPath();
	
	/**
	 * Number of attempts to retry a failed request
	 * @return number of attempts to retry
	 */
	public abstract int getRetryCount();

	/**
	 * Action to take if the file exists locally
	 * @return the policy to apply, e.g. RequestFilePolicies.RESUME to keep the file and resume the download
	 */
	public abstract	RequestFilePolicies getExistingFilePolicy();

	/**
	 * If true, progress events will be fired periodically for this request
	 * @return true if event should be fired, false otherwise
	 */
	public abstract boolean isProgressListenerEnabled();

	/**
	 * If true, redirect events will be fired before attempting the redirection
	 * @return true if event should be fired, false otherwise
	 */
	public abstract boolean isRedirectListenerEnabled();

	/**
	 * If true, the data download response will be stored in memory to be accessed.
	 * If false, the data will be written on disk and will not be accessible
	 * @return true to keep the data in memory, false otherwise
	 */
	public abstract boolean keepDataInMemory();

	/**
	 * A hash of the custom headers to be added to the request
	 * @return the custom request headers
	 */
	public abstract HashMap<String,String> getCustomHeaders();

	/**
	 * The user agent to be used for this request
	 * @return the user agent string
	 */
	public abstract String getUserAgent();

	/**
	 * The download buffer size to be used in bytes
	 * @return the buffer size
	 */
	public abstract int getBufferSize();
	
	public abstract boolean shouldEnsureSpaceBeforeStarting();

	/**
	 * May return null. DefaultRequestSettingsHandler pairs this with useCookieStore returning
	 * false.
	 */
	public abstract CookieStore getCookieStore();

	public abstract boolean useCookieStore();
	/**
	 * DefaultRequestSettingsHandler implements this as a no-op.
	 */
	public abstract void saveCookies();

	/**
	 * DefaultRequestSettingsHandler returns false.
	 */
	public abstract boolean getContentOnError();

	/**
	 * May return null. DefaultRequestSettingsHandler returns null until setCredentials has been
	 * called, and each call replaces the provider.
	 */
	public abstract CredentialsProvider getCredentials();
		
}
