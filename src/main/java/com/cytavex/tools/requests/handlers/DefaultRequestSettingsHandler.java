/*
 * Supplies the default request settings: fixed timeouts, retry count, buffer size and policy
 * flags, plus a pooled connection manager built once in the constructor. The constructor fills a
 * user agent shared by all instances, registers http and https schemes (for https, optionally
 * trusting only a keystore read from a raw resource), and hands the registry with the
 * getHttpParams() values to a thread-safe connection manager. Credentials stay null until
 * setCredentials is called, and useCookieStore reports false.
 */
package com.cytavex.tools.requests.handlers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import ch.boye.httpclientandroidlib.auth.AuthScope;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.AbstractVerifier;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;
import ch.boye.httpclientandroidlib.impl.client.BasicCredentialsProvider;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

public class DefaultRequestSettingsHandler extends RequestSettingsHandler {

	private static final String TAG = DefaultRequestSettingsHandler.class.getSimpleName();
	
	/**
	 * Static, so it is read once per process and reused by every instance; it stays null in
	 * processes where inMainProcess returns false or where creating the WebView throws.
	 */
	private static String mUserAgent = null;

	/**
	 * Built at the end of the constructor and returned as-is by getClientConnectionManager, so all
	 * requests using this handler share one connection pool.
	 */
	private ThreadSafeClientConnManager mClientConnectionManager = null;
			
	protected BasicCookieStore mBasicCookieStore = null;

	protected CredentialsProvider mCredentialsProvider = null;
	
	/**
	 * Timeouts are in milliseconds: 20 s to wait for data and 10 s to connect.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT = 20000;
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_RETRY_COUNT = 3;
	
	public DefaultRequestSettingsHandler(Context context, int rawCertResId) {
		
		// A WebView is created only to read its default user agent; the null check limits this to
		// the first instance created in the main process.
		if (null == mUserAgent && inMainProcess(context)) {
			try {
				mUserAgent = new WebView(context.getApplicationContext()).getSettings().getUserAgentString();
				Log.e(TAG, "User Agent is : " + mUserAgent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// configure the client for pooling
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				
		// Zero means no custom certificate, and https then uses the library's default socket
		// factory with the platform trust store.
		if (rawCertResId != 0) {
			InputStream input = context.getResources().openRawResource(rawCertResId);
			
			try {				
				// The raw resource must be a BKS keystore, and its entries become the trust
				// material for https. If loading or factory creation throws, the exception is
				// printed and no https scheme is registered at all.
				final KeyStore trustedCert = KeyStore.getInstance("BKS");
				trustedCert.load(input, "cytavex".toCharArray());
			   
				SSLSocketFactory sf = new SSLSocketFactory(trustedCert);
			    // Delegates to AbstractVerifier's shared check with strictWithSubDomains false, so
			    // a wildcard certificate name can match hosts more than one subdomain level deep.
			    sf.setHostnameVerifier(new AbstractVerifier() {									
					@Override
					public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {																						
						verify(host, cns, subjectAlts, false);						
					}
				});
			    schemeRegistry.register(new Scheme("https", sf, 443));
			} catch (Exception ex) {				
				ex.printStackTrace();
			} finally {
				// Runs whether or not loading succeeded, so the resource stream is always closed.
				if (null != input) {
					try {
						input.close();
					} catch (IOException ioEx) {
						ioEx.printStackTrace();
					}
				}
			}			
		} else {
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}
		
		// getHttpParams runs here, so the pool gets the timeouts and user agent as they stand at
		// construction.
		mClientConnectionManager = new ThreadSafeClientConnManager(getHttpParams(), schemeRegistry);		
		
	}
	
	/**
	 * Returns true only when the list of running processes has an entry with this process's pid
	 * whose name equals the package name, which is the name of the default process. A null list
	 * gives false.
	 */
	private boolean inMainProcess(Context context) {
		ActivityManager actMg = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessInfo = actMg.getRunningAppProcesses();
		if (appProcessInfo != null)	{
			for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfo) {		
				if (processInfo.pid == android.os.Process.myPid()
						&& processInfo.processName.equals(context.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public int getConnectionTimeout() {
		return DEFAULT_CONNECTION_TIMEOUT;	
	}

	@Override
	public int getRetryCount() {
		return DEFAULT_RETRY_COUNT;	
	}

	@Override
	public int getSocketTimeout() {
		return DEFAULT_SOCKET_TIMEOUT;
	}

	@Override
	public synchronized HttpParams getHttpParams() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, getConnectionTimeout());
	    HttpConnectionParams.setSoTimeout(httpParams, getSocketTimeout());
	    HttpProtocolParams.setUserAgent(httpParams, getUserAgent());	    
		return httpParams;
	}

	@Override
	public ClientConnectionManager getClientConnectionManager() {
		return mClientConnectionManager;
	}

	@Override
	public String getDataDirPath() {
		// Points to the root of external storage, not an app-specific folder.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy() {
		// RESUME keeps an existing local file and continues the download into it.
		return RequestFilePolicies.RESUME;
	}

	@Override
	public boolean isProgressListenerEnabled() {
		return false;
	}

	@Override
	public boolean isRedirectListenerEnabled() {
		return true;
	}

	@Override
	public boolean keepDataInMemory() {		
		return true;
	}

	@Override
	public HashMap<String, String> getCustomHeaders() {
		return null;
	}

	@Override
	public String getUserAgent() {
		return mUserAgent;
	}
	
	@Override
	public int getBufferSize() {
		return 4096;
	}
		
	@Override
	public boolean shouldEnsureSpaceBeforeStarting() {	
		return true;
	}

	@Override
	public CookieStore getCookieStore() {
		return mBasicCookieStore;
	}

	@Override
	public boolean useCookieStore() {
		return false;
	}

	@Override
	public void saveCookies() {
		// do nothing
	}

	@Override
	public boolean getContentOnError() {
		return false;
	}

	@Override
	public CredentialsProvider getCredentials() {
		return mCredentialsProvider;
	}
	
	/**
	 * Replaces any earlier provider. The credentials apply to any host on any port.
	 */
	public void setCredentials(String credentialUsername, String credentialPassword) {
		mCredentialsProvider =  new BasicCredentialsProvider();
		// The two-argument scope also leaves realm and scheme open, so these credentials answer
		// any authentication challenge.
		mCredentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(credentialUsername, credentialPassword));
	}
}
