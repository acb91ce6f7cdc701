package com.cytavex.tools.requests;

import android.net.Uri;
import android.os.Process;
import android.os.StatFs;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.ProtocolException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.CredentialsProvider;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.params.ClientPNames;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpRequestRetryHandler;

import com.cytavex.tools.requests.exceptions.FileIOException;
import com.cytavex.tools.requests.exceptions.NotEnoughSpaceException;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A request to be executed by a {@link RequestCategory}
 * <b>Must not be to be used on his own</b> but indirectly by adding it to on of
 * the {@link RequestHandler} {@link RequestCategory} !
 * 
 * @see RequestHandler
 * @see RequestCategory
 * 
 * @component Request Sub-Component of Networking
 */

public class Request implements Runnable {
	private static final String TAG = "Request";

	/**
	 * Constant for a request that is waiting in the pool to be executed
	 */
	public static final int STATUS_WAITING = 0;

	/**
	 * Constant for a request that is running
	 */
	public static final int STATUS_RUNNING = 1;

	/**
	 * Constant for a request that has completed succesfully
	 */
	public static final int STATUS_COMPLETE = 2;

	/**
	 * Constant for a request that has failed
	 */
	public static final int STATUS_ERROR = 3;

	/**
	 * Constant for a request to be cancelled
	 * 
	 */
	public static final int STATUS_CANCELLED = 4;

	/**
	 * Constant to send a GET request
	 */
	public static final int HTTP_GET_REQUEST = 0;

	/**
	 * Constant to send a POST request
	 */
	public static final int HTTP_POST_REQUEST = 1;

	public static final int HTTP_PUT_REQUEST = 2;

	public static final int HTTP_DELETE_REQUEST = 3;

	private static int CURRENT_REQUEST_ID = 100;
	
	private static int sMaxBitrate;
	
	private int mRequestId;

	private RequestErrors mRequestError;

	private String mRequestErrorMessage;

	private DefaultHttpClient mClient;

	private int mRequestType;

	private int mRequestStatus;

	private int mTryCount;

	private int mRedirectCount;

	private String mUrl;

	private boolean mIsRedirecting;

	private String mNewUrl;

	private String mName;

	private byte[] mPostData;

	private byte[] mResponseBytes;

	private long mDownloaded;

	private InputStream mIs;

	private OutputStream mOs;

	private IRequestListener mStatusListener;

	private IRequestProgressListener mProgressListener;

	private IRequestRedirectionListener mRedirectionListener;

	private RequestSettingsHandler mSettings;

	private RequestCategory mCategory;

	private HashMap<String, String> mOtherHeaders;

	private HttpRequestBase mHttpRequest;

	private CredentialsProvider mCredentialsProvider;

	private HttpResponse mHttpResponse;

	private Class mCutilsClass;

	private Method mGetAvailableMethod;

	private long mCompressedRead;

	private boolean mAvailInitDone;

	/**
	 * Constructor, don't use this directly but instead add requests to valid
	 * {@link RequestHandler} or {@link RequestCategory}
	 * 
	 * @param name
	 *            : The name of your request
	 * @param url
	 *            : The URL for this request
	 * @param requestType
	 *            : GET, POST, PUT or DELETE
	 * @param postData
	 *            : the bytes of the POST payload
	 * @param category
	 *            : The {@link RequestCategory} this Request is associated and
	 *            that is actually responsible for its execution
	 * @param setting
	 *            : An object implementing the {@link RequestSettingsHandler}
	 *            interface that provides settings for the request
	 * @param statusListener
	 *            : an object implementing the {@link IRequestListener}
	 * @param redirectionListener
	 * @param progressListener
	 * @param otherHeaders
	 */
	public Request(String name, String url, int requestType, byte[] postData, RequestCategory category,
			RequestSettingsHandler setting, IRequestListener statusListener,
			IRequestRedirectionListener redirectionListener, IRequestProgressListener progressListener,
			HashMap<String, String> otherHeaders) {
		// Ids start at 100 and increase by one per constructed request, shared by all categories.
		this.mRequestId = CURRENT_REQUEST_ID++;
		this.mName = null;
		this.mRequestError = RequestErrors.NO_ERROR;
		this.mRequestErrorMessage = "";
		this.mRequestType = HTTP_GET_REQUEST;
		this.mRequestStatus = STATUS_WAITING;
		this.mTryCount = 0;
		this.mRedirectCount = 0;
		this.mUrl = null;
		this.mIsRedirecting = false;
		this.mNewUrl = null;
		this.mName = null;
		this.mPostData = null;
		this.mResponseBytes = null;
		this.mDownloaded = 0;
		this.mIs = null;
		this.mOs = null;
		this.mStatusListener = null;
		this.mProgressListener = null;
		this.mRedirectionListener = null;
		this.mSettings = null;
		this.mCategory = null;
		this.mOtherHeaders = null;
		this.mHttpResponse = null;
		this.mCompressedRead = 0;
		this.mAvailInitDone = false;

		this.mName = name;
		this.mUrl = url;
		this.mRequestType = requestType;
		this.mPostData = postData;
		this.mCategory = category;
		this.mSettings = setting;
		this.mStatusListener = statusListener;
		this.mRedirectionListener = redirectionListener;
		this.mProgressListener = progressListener;
		this.mOtherHeaders = otherHeaders;
	}

	/**
	 * Gets the id of this request in the pool of executed requests
	 * 
	 * @return An integer to identify this request in the pool of executed
	 *         requests.
	 */

	public int getId() {
		return this.mRequestId;
	}

	/**
	 * Returns the status of the request, possible values are
	 * {@link Request#STATUS_CANCELLED}, {@link Request#STATUS_COMPLETE},
	 * {@link Request#STATUS_ERROR}, {@link Request#STATUS_RUNNING},
	 * {@link Request#STATUS_WAITING}
	 * 
	 * @return An int specifying the status of current request.
	 * @see Request
	 */
	public synchronized int getRequestStatus() {
		return mRequestStatus;
	}

	/**
	 * Returns most latest error uppon executing the request
	 * 
	 * @return An RequestError enum denoting most latest error produced while
	 *         executing the request. If there is no error,
	 *         {@link RequestErrors#NO_ERROR} is returned !
	 * @see RequestErrors
	 */
	public RequestErrors getRequestError() {
		return this.mRequestError;
	}

	/**
	 * Returns most latest error message produced whule executing the request
	 * 
	 * @return A String containing most latest error produced while executing
	 *         the request. It can be empty if there was no error so check to be
	 *         done are always with {@link Request#getRequestError()}.
	 */
	public String getRequestErrorMessage() {
		return this.mRequestErrorMessage;
	}

	/**
	 * Notice that you should have configured the request correctly in order to
	 * get binaries into this once request has been completed, otherwise, use
	 * Request#getFilePath() in order to get the filepath containing request's
	 * result
	 * 
	 * @return a byte array containing request's result (only available if
	 *         settings for request are memory and not file
	 * @see Request#getFilePath()
	 */
	public byte[] getResponseBytes() {
		return this.mResponseBytes;
	}

	/**
	 * Gets the category this request has been put into.
	 * 
	 * @return mCategory
	 * @component Request Sub-Component of Networking
	 */
	public RequestCategory getCategory() {
		return this.mCategory;
	}

	/**
	 * @return the original URL of this request
	 * 
	 * @component Request Sub-Component of Networking
	 */
	public String getUrl() {
		return this.mUrl;
	}

	/**
	 * This method return this request Type
	 * 
	 * @return Integer, ie a static constant from Request
	 * @component Request Sub-Component of Networking
	 */
	public int getRequestType() {
		return this.mRequestType;
	}

	/**
	 * This method simply returns the array of bytes that may have been used to
	 * send a POST request
	 * 
	 * @return An array of byte (byte array) containing binary data to post to
	 *         server during a POST request. Method returns null if not such
	 *         data are expected.
	 * @component Request Sub-Component of Networking
	 */
	public byte[] getPostData() {
		return this.mPostData;
	}

	public String getName() {
		return mName;
	}

	public String getFilePath() {
		String dir = null;
		if (!this.mSettings.keepDataInMemory()) {
			dir = this.mSettings.getDataDirPath();
			dir = dir.endsWith("/") ? dir : dir + "/";
			if (this.mName != null && this.mName.length() >= 1)
				dir += this.mName;
			else {

				if (mUrl.endsWith("/")) {
					String temp = mUrl.substring(0, mUrl.length() - 1);
					dir += temp.substring(temp.lastIndexOf("/") + 1);
				} else
					dir += mUrl.substring(mUrl.lastIndexOf("/") + 1);
			}
		}

		return dir;
	}

	public void run() {

		Log.i(TAG, "in run() for request " + this.mRequestId + " with name " + this.mName);

		// Only a WAITING request runs, so run() executes at most once. A request cancelled before
		// it starts never executes.
		synchronized (this) {
			if (this.getRequestStatus() != Request.STATUS_WAITING)
				return;
		}

		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Log.e(TAG, "thread priority is " + Process.getThreadPriority(Process.myTid()));
		} catch (Exception e) {
			Log.e(TAG, "set thread priority failed");
		}

		Log.i(TAG, "will change status to running");
		this.changeStatus(Request.STATUS_RUNNING);
		createHttpClient();
		Log.i(TAG, "http client created");

		// Each pass either changes the status (complete, error or cancelled), increments mTryCount
		// after a failure, or follows a redirect. The loop ends once the status leaves RUNNING or
		// the tries are used up.
		while (this.getRequestStatus() == Request.STATUS_RUNNING && this.mTryCount < this.mSettings.getRetryCount()) {
			Log.i(TAG, "will execute request for request " + this.mRequestId + " with name " + this.mName);
			this.executeRequest();
			Log.i(TAG, "after execute request");
		}
		Log.i(TAG, "end of while for request " + this.mName);

	}

	public void cancel(boolean immediate) {
		// The status is set first, so the worker thread stops its loops even when the HTTP request
		// is not aborted.
		this.changeStatus(Request.STATUS_CANCELLED);
		// Immediate cancel also aborts the transfer in progress and closes the output, so the read
		// on the worker thread fails at once.
		if (immediate && this.mHttpRequest != null) {
			Log.i(TAG, "will abort http request for request " + this.mName);
			this.mHttpRequest.abort();
			if (mOs != null)
				try {
					Log.e(TAG, "closing output stream");
					mOs.close();
					mOs = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Returns null after a failed pass or after an already-complete download, since the response
	 * is dropped then.
	 */
	public Header[] getResponseHeaders() {
		return mHttpResponse != null ? mHttpResponse.getAllHeaders() : null;
	}

	/**
	 * CANCELLED is terminal: no later status replaces it. Setting the current status again does
	 * not notify. The listener runs while this request's lock is held and must not be null.
	 */
	public synchronized void changeStatus(int newStatus) {
		if (this.mRequestStatus != newStatus && mRequestStatus != STATUS_CANCELLED) {
			Log.i(TAG, "status changed, new status " + newStatus + " for request " + this.mName);
			this.mRequestStatus = newStatus;
			this.mStatusListener.onRequestStateChanged(this, mRequestStatus);
			Log.i(TAG, "after on request state changed");
		}

	}

	/**
	 * The client is built once per request and reused for every retry and redirect. Credentials
	 * must be set before run() starts.
	 */
	private void createHttpClient() {

		if (mClient == null) {

			mClient = new DefaultHttpClient(mSettings.getClientConnectionManager(), mSettings.getHttpParams());
			// One low-level retry, and none for requests already sent. Retries at this level are
			// driven by mTryCount in run().
			mClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
			mClient.setRedirectHandler(new RequestNoRedirectHandler());

			if (mSettings.useCookieStore()) {
				mClient.setCookieStore(mSettings.getCookieStore());
			}
			if (mCredentialsProvider != null) {
				mClient.setCredentialsProvider(mCredentialsProvider);
			}
		}
	}

	private void executeRequest() {
		// Each pass reports its own error, so a retry that succeeds leaves none.
		this.mRequestError = RequestErrors.NO_ERROR;
		this.mRequestErrorMessage = "";
		try {
			Log.i(TAG,
					"executing request " + this.mName + " with id " + this.mRequestId + " whose url is : "
							+ (this.mNewUrl != null ? this.mNewUrl : this.mUrl));
			// An unknown request type falls back to GET.
			switch (this.mRequestType) {
			case Request.HTTP_GET_REQUEST:
				mHttpRequest = new HttpGet();
				break;
			case Request.HTTP_POST_REQUEST:
				mHttpRequest = new HttpPost();
				break;
			case Request.HTTP_PUT_REQUEST:
				mHttpRequest = new HttpPut();
				break;
			case Request.HTTP_DELETE_REQUEST:
				mHttpRequest = new HttpDelete();
				break;
			default:
				mHttpRequest = new HttpGet();
			}

			mHttpRequest.setURI(new URI(this.mNewUrl != null ? this.mNewUrl : this.mUrl));
			HashMap<String, String> headers = mSettings.getCustomHeaders();
			// set custom headers, like user agents
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					mHttpRequest.setHeader(h.getKey(), h.getValue());
					Log.i(TAG, "setting custom header : " + h.getKey());
				}
			}
			// set other headers of interest, generally connected to the request
			if (mOtherHeaders != null) {
				for (Map.Entry<String, String> h : mOtherHeaders.entrySet()) {
					mHttpRequest.setHeader(h.getKey(), h.getValue());
					Log.i(TAG, "setting other header : " + h.getKey());
				}
			}

			List<Cookie> cookies = mClient.getCookieStore().getCookies();
			for (Cookie co : cookies) {
				Log.i(TAG, "cookie in store : " + co.getName());
			}

			//verifs si il faut gerer le fichier resul ou pas
			if (!mSettings.keepDataInMemory())
				prepareFileAndHeaders(mHttpRequest);
			else
				this.mDownloaded = 0;

			//si c'est une fameuse rewuete post
			if (this.mRequestType == Request.HTTP_POST_REQUEST && mPostData != null) {
				Log.i(TAG, new String(mPostData));
				((HttpPost) mHttpRequest).setEntity(new ByteArrayEntity(mPostData));
			}

			//execute
			this.mHttpResponse = mClient.execute(mHttpRequest);
			Log.i(TAG, "we have response, is it null ? " + (mHttpResponse == null));
			//recup eventuel code erreur
			int statusCode = this.mHttpResponse.getStatusLine().getStatusCode();

			Log.i(TAG, "request status code : " + statusCode + " for request " + this.mName);

			// Cookies are saved after every response, including errors and redirects.
			if (mHttpResponse != null && mSettings != null && mSettings.useCookieStore())
				try {
					mSettings.saveCookies();
				} catch (Exception e) {
					Log.e(TAG, "exception while saving cookies !!!");
				}

			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_PARTIAL_CONTENT:
				Log.i(TAG, "ok for result, will retrieve it now");
				// already downloaded: a 200 that sends the whole file, all of it on disk (a 206's
				// length is only the rest)
				if (statusCode == HttpStatus.SC_OK && this.mHttpResponse.getEntity() != null
						&& this.mHttpResponse.getEntity().getContentLength() == this.mDownloaded) {
					Log.i(TAG, "already completely downloaded");
					if (this.mProgressListener != null)
						this.mProgressListener.onProgressChanged(this.mRequestId, this.mDownloaded, this.mDownloaded);

					Log.i(TAG, "will now change to complete");
					this.mHttpRequest.abort();

					// The response is dropped so the finally block does not consume the entity of
					// an aborted request.
					this.mHttpResponse = null;

					this.changeStatus(Request.STATUS_COMPLETE);
					Log.i(TAG, "youpi, complete");

					return;
				}
				// a 200 sends the whole file from its start, whatever is on disk
				if (statusCode == HttpStatus.SC_OK)
					this.mDownloaded = 0;
				readResponse(this.mHttpResponse);
				if (this.getRequestStatus() != Request.STATUS_CANCELLED)
					this.changeStatus(Request.STATUS_COMPLETE);
				break;
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				// mIsRedirecting keeps this pass from counting as a try. mNewUrl replaces mUrl for
				// every later attempt, and the status stays running, so run() loops again.
				// A relative location is resolved against the URL just requested.
				this.mNewUrl = mHttpRequest.getURI().resolve(getLocationUrl(mHttpResponse)).toString();
				this.mIsRedirecting = true;

				// Without a listener every redirect is followed, up to the client's maximum. With
				// one, the listener gets the redirect count so far and may refuse.
				int maxRedirects = mClient.getParams().getIntParameter(ClientPNames.MAX_REDIRECTS, 100);
				if (this.mRedirectCount >= maxRedirects) {
					this.mRequestError = RequestErrors.CLIENT_PROTOCOL_ERROR;
					this.mRequestErrorMessage = "Maximum redirects (" + maxRedirects + ") exceeded";
					this.changeStatus(Request.STATUS_ERROR);
				} else if (this.mRedirectionListener == null
						|| this.mRedirectionListener.onRedirectionPossible(this.mRequestId, this.mRedirectCount,
								this.mNewUrl))
					this.mRedirectCount++;
				else {
					this.mRequestError = RequestErrors.REDIRECTION_CANCELLED;
					this.mRequestErrorMessage = "Redirection cancelled by listener";
					this.changeStatus(Request.STATUS_ERROR);
				}
				break;
			case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
				// If some bytes are already on disk, a 416 on the Range request is taken as
				// completion. With nothing downloaded it falls through to the generic error
				// handling.
				if (this.mDownloaded > 0) {
					Log.w(TAG, "check this !!!");
					this.changeStatus(Request.STATUS_COMPLETE);
					break;
				}
			// With getContentOnError set, the error body is stored like a normal result before the
			// request is marked failed.
			default:
				if (this.mSettings.getContentOnError())
					readResponse(mHttpResponse);
				this.mRequestError = RequestErrors.HTTP_ERROR_CODE;
				this.mRequestErrorMessage = statusCode + ":" + this.mHttpResponse.getStatusLine().getReasonPhrase();
				if (this.getRequestStatus() != Request.STATUS_CANCELLED)
					this.changeStatus(Request.STATUS_ERROR);
			}
		} catch (SocketTimeoutException stoe) {
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			this.mRequestError = RequestErrors.IO_ERROR;
			this.mRequestErrorMessage = stoe.getMessage();
			stoe.printStackTrace();
		} catch (SocketException e) {
			if (mOs != null)
				try {
					Log.e(TAG, "closing output stream after socket exception");
					mOs.close();
					mOs = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			this.mRequestError = RequestErrors.IO_ERROR;
			this.mRequestErrorMessage = e.getMessage();
			e.printStackTrace();
		} catch (UnknownHostException uke) {
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			//
			try {
				Log.i(TAG, "trying unknown host hack");
				InetAddress.getByName(Uri.parse(mUrl).getHost());
				// if we are here is will get closer to the error that triggers
				// the
				// exception so the output will be closer to the real problem !
			} catch (UnknownHostException uhE) {
				uhE.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
			//
			this.mRequestError = RequestErrors.IO_ERROR;
			this.mRequestErrorMessage = uke.getMessage();
			uke.printStackTrace();
		} catch (URISyntaxException e) {
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			e.printStackTrace();
			this.mRequestError = RequestErrors.URI_SYNTAX_ERROR;
			this.mRequestErrorMessage = e.getMessage();
		} catch (ClientProtocolException puke) {
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			this.mRequestError = RequestErrors.CLIENT_PROTOCOL_ERROR;
			this.mRequestErrorMessage = puke.getMessage();
			puke.printStackTrace();
		} catch (FileIOException fio) {
			this.mRequestError = RequestErrors.FILE_IO_ERROR;
			this.mRequestErrorMessage = fio.getMessage();
			fio.printStackTrace();
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;

			this.changeStatus(Request.STATUS_ERROR);

		} catch (IOException ioE) {
			this.mRequestError = RequestErrors.IO_ERROR;

			Log.i(TAG, "in io exception");

			// Messages such as "Connection timed out" are reported as TIMEOUT_ERROR instead of
			// IO_ERROR.
			if (ioE.getMessage() != null && ioE.getMessage().toLowerCase().contains("time"))
				this.mRequestError = RequestErrors.TIMEOUT_ERROR;

			this.mRequestErrorMessage = ioE.getMessage();

			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			ioE.printStackTrace();
		} catch (ProtocolException ie) {
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			this.mRequestError = RequestErrors.SERVER_PROTOCOL_ERROR;
			this.mRequestErrorMessage = ie.getMessage();
			ie.printStackTrace();
		} catch (IllegalArgumentException ie) {
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			this.mRequestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
			this.mRequestErrorMessage = ie.getMessage();
			ie.printStackTrace();
		} catch (NotEnoughSpaceException nese) {
			this.mRequestError = RequestErrors.NOT_ENOUGH_SPACE_ERROR;
			this.mRequestErrorMessage = nese.getMessage();
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			this.changeStatus(Request.STATUS_ERROR);
			nese.printStackTrace();
		} catch (IllegalStateException ie) {
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			ie.printStackTrace();
			this.mRequestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
			this.mRequestErrorMessage = ie.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "other exception : " + e.getMessage() + "      " + e);
			if (mHttpRequest != null)
				this.mHttpRequest.abort();
			this.mHttpResponse = null;
			this.mRequestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
			this.mRequestErrorMessage = e.getMessage();
		} finally {
			Log.i(TAG, "in finally for request : " + this.mName);

			// Streams are closed and the entity consumed after every pass, so the next try starts
			// without open streams.
			try {
				if (this.mIs != null)
					this.mIs.close();
			} catch (Exception ue) {
			}

			Log.i(TAG, "in finally 1 for request : " + this.mName);
			try {
				if (this.mOs != null)
					this.mOs.close();
			} catch (Exception ue) {
			}

			Log.i(TAG, "in finally 2 for request : " + this.mName);
			try {
				if (this.mHttpResponse != null && this.mHttpResponse.getEntity() != null)
					this.mHttpResponse.getEntity().consumeContent();
			} catch (Exception ee) {
			}
			Log.i(TAG, "end of finally for request : " + this.mName);
		}

		Log.i(TAG, "after executing request " + this.mName + ", and mRequestError : " + this.mRequestError);

		// Redirects never consume a try, and failures consume one. A successful pass changes the
		// status instead, which ends the loop in run().
		if (this.mIsRedirecting) {
			this.mIsRedirecting = false;
		} else if (this.mRequestError != RequestErrors.NO_ERROR)
			this.mTryCount++;

		// Mark as failed once all retries have been used
		if (this.mTryCount == this.mSettings.getRetryCount() && this.mRequestStatus != Request.STATUS_COMPLETE
				&& this.mRequestStatus != STATUS_CANCELLED) {
			this.changeStatus(Request.STATUS_ERROR);
		}

	}

	private void readResponse(HttpResponse response) throws NotEnoughSpaceException, IOException, FileIOException {

		Log.i(TAG, "in read response");
		// for debug only, prints out all the header
		Header[] headers = response.getAllHeaders();
		if (headers != null) {
			Log.i(TAG, "we have headers in the response");
			for (int i = 0; i < headers.length; i++)
				Log.i(TAG, "header name : " + headers[i].getName());
		}

		long toDownload = response.getEntity().getContentLength();
		long availableSpace = 0;

		if (!this.mSettings.keepDataInMemory()) {
			Log.i(TAG, "request is to be written in a file : " + this.getFilePath());
			availableSpace = getAvailableSpace();
			// If required by the settings, ensure there is enough space before starting
			if (toDownload > availableSpace && this.mSettings.shouldEnsureSpaceBeforeStarting()) {
				this.mHttpRequest.abort();
				throw new NotEnoughSpaceException();
			}
			File f = new File(this.getFilePath());
			if (!f.getParentFile().exists())
				f.mkdirs();
		}

		Log.i(TAG, "readResponse | keepDataInMemory = " + this.mSettings.keepDataInMemory());
		// With the RESUME policy and bytes already on disk (a 200 resets them) the file is opened
		// for appending, so new bytes follow the Range offset. Otherwise it is truncated. The
		// memory buffer starts at the content length, or at 100 bytes when the length is unknown
		// (-1).
		mOs = (this.mSettings.keepDataInMemory()) ? new ByteArrayOutputStream((int) (toDownload > 0 ? toDownload : 100))
				: new FileOutputStream(this.getFilePath(), this.mSettings.getExistingFilePolicy().equals(
						RequestFilePolicies.RESUME) && this.mDownloaded > 0);

		// Gzip system handling
		Header gzip = response.getFirstHeader("Content-Encoding");
		boolean is_gzip = false;
		mCompressedRead = 0;

		if (gzip != null && gzip.getValue().equalsIgnoreCase("gzip")) {
			Log.e(TAG, "response is gzip encoded !!");
			is_gzip = true;
			// counts the compressed bytes so progress reflects the transferred size
			mIs = new GZIPInputStream(new FilterInputStream(response.getEntity().getContent()) {

				@Override
				public synchronized int read() throws IOException {
					mCompressedRead++;
					return super.read();
				}

				@Override
				public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
					int r = super.read(buffer, offset, length);
					mCompressedRead += r;
					return r;
				}

			});
		} else {
			mIs = response.getEntity().getContent();
		}

		// End of gzip support
		int buffersize = this.mSettings.getBufferSize();
		byte[] buffer = new byte[buffersize];
		int len = 0;
		long read = 0;
		int displacement = 0;
		long previous_read = 0;

		long start_time = System.currentTimeMillis();
		long end_time;
		float bitrate;
		
		while (((len = mIs.read(buffer, 0, buffersize)) > -1) && this.getRequestStatus() != Request.STATUS_CANCELLED) {
			end_time = System.currentTimeMillis();
			// The rate, in kbps like the limit, is the full buffer size in bits divided by the
			// milliseconds spent on the last read, whatever len was.
			bitrate = (float)buffersize * 8 / (end_time - start_time);
			
			try {
				mOs.write(buffer, 0, len);

				// Gzip support
				if (is_gzip) {
					len = (int) (mCompressedRead - previous_read);
					previous_read = mCompressedRead;
				}
				// end of gzip support

				this.mDownloaded += len;
				toDownload -= len;

				displacement += len;
				if (this.mProgressListener != null
						&& (displacement > read || toDownload == 0)) {
					read = this.mProgressListener.onProgressChanged(this.mRequestId, this.mDownloaded, this.mDownloaded
							+ toDownload);
					displacement = 0;
					// A cancel seen here aborts the HTTP request, so the next read fails instead
					// of waiting for the rest of the body.
					if (getRequestStatus() != Request.STATUS_RUNNING)
						mHttpRequest.abort();
				}

				//Limit bitrate
				if(sMaxBitrate > 0 && bitrate > sMaxBitrate)
				{
					try {
						// Integer division truncates the excess before scaling. At a measured rate
						// of 900 against a limit of 300, (900 - 300) / 300 = 2, and 2 times 10 ms
						// elapsed gives a 20 ms sleep. Any excess below 300 gives no sleep at all.
						Thread.sleep((long)(bitrate - sMaxBitrate) / 300 * (end_time - start_time) );
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				start_time = System.currentTimeMillis();
			} catch (IOException e) {
				this.mHttpRequest.abort();
				if (this.mOs != null) {
					this.mOs.close();
					this.mOs = null;
				}
				// throw detail on exception
				if (this.mSettings.keepDataInMemory()) {
					throw e;
				} else {
					availableSpace = this.getAvailableSpace();
					// A write failure is classed by free space. Less than one buffer left means
					// NotEnoughSpaceException, and anything else is reported as FileIOException.
					if (availableSpace < buffersize)
						throw new NotEnoughSpaceException("There is not enough space left to finish the download");
					else
						throw new FileIOException("An error occured while writting data on file");
				}
			}

		}
		//recup le resultat si on veut une stream
		this.mIs.close();
		this.mIs = null;
		if (mOs instanceof ByteArrayOutputStream)
			this.mResponseBytes = ((ByteArrayOutputStream) mOs).toByteArray();
		Log.e(TAG, "ok closing file");
		this.mOs.close();
		this.mOs = null;
		response.getEntity().consumeContent();

	}

	/**
	 * Extracts the redirection target from the location header.
	 * 
	 * @param response
	 *            the response
	 * @return the new location
	 * @throws ProtocolException
	 *             the protocol exception
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public String getLocationUrl(HttpResponse response) throws ProtocolException, IllegalArgumentException {
		if (response == null) {
			throw new IllegalArgumentException("HTTP response may not be null");
		}
		// Header names are matched without case. The value is returned as sent, relative or
		// absolute.
		Header locationHeader = response.getFirstHeader("location");
		if (locationHeader == null) {
			throw new ProtocolException("Received redirect response " + response.getStatusLine()
					+ " but no location header");
		}
		return locationHeader.getValue();
	}

	private void prepareFileAndHeaders(HttpRequestBase request) throws FileIOException {
		Log.i(TAG, "in prepare file and headers");
		// The directory is everything before the last slash of the file path.
		File path = new File(this.getFilePath().substring(0, this.getFilePath().lastIndexOf("/")));
		if (!path.exists() && !path.mkdirs())
			throw new FileIOException("Could not create directory receiving the file");

		File f = new File(this.getFilePath());
		Log.i(TAG, "preparing file " + f.getAbsolutePath());
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException E) {
				throw new FileIOException(E.getMessage());
			}
		} else if (this.mSettings.getExistingFilePolicy() == RequestFilePolicies.OVERRIDE) {
			Log.i(TAG, "file existed and policy is to override, recreating file !");
			f.delete();
			try {
				f.createNewFile();
			} catch (IOException E) {
				throw new FileIOException(E.getMessage());
			}
		}
		if (!f.canWrite())
			throw new FileIOException("File is not writable");

		// The resume point is the current file length: an existing 1048576-byte file gives
		// "bytes=1048576-", and a new or overridden file gives "bytes=0-".
		this.mDownloaded = f.length();
		Log.i(TAG, "setting Range : bytes=" + this.mDownloaded + "-");
		request.setHeader("Range", "bytes=" + this.mDownloaded + "-");
	}

	@SuppressWarnings("deprecation")
	private long getAvailableSpace() {
		long space = 0;

		// The reflective lookup is tried once per request. If the class or method is absent,
		// StatFs is used from then on.
		if (!mAvailInitDone) {
			try {
				mCutilsClass = Class.forName("com.cytavex.tools.security.utils.CUtils");
				mGetAvailableMethod = mCutilsClass.getMethod("getAvailable",
						new Class[] { String.class });
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			mAvailInitDone = true;
		}

		// Use CUtils if available
		if (mGetAvailableMethod != null) {

			try {
				space = (Long) mGetAvailableMethod.invoke(null, getFilePath());
				return space;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return 0;
		}

		// Fallback on StatFs
		StatFs stat = new StatFs(this.getFilePath());
		// The block count is widened to long before multiplying. 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000, which exceeds the int range.
		space = (long) stat.getAvailableBlocks() * stat.getBlockSize();

		return space;
	}
	
	/**
	 * Limit the download bandwith use, value should be in kbps
	 * 0 means no limit
	 * @param kbps
	 */
	public static void limitBandwidth(int kbps) {
		Log.e(TAG, "set limit bandwith to  : "+kbps+"kbps");		
		sMaxBitrate = kbps;
	}

	/**
	 * @param credentials
	 *            the credentials provider given to the http client
	 */
	public void setCredentialsProviders(CredentialsProvider credentials) {
		this.mCredentialsProvider = credentials;
	}
}
