package com.norderio.observers.managers;

import ch.boye.httpclientandroidlib.Header;

import com.android.toolbox.Log;
import com.android.toolbox.utils.RequestInfo;
import com.norderio.observers.json.DefaultJSONHandler;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a class manager
 * It is responsible for :
 * 		-> Managing listeners that must be updated when data changes
 *  -> Managing requests and parse response in the right format
 *  
 * To create a subclass of this class you must :
 *  -> implement onRequestDone(...) method that will handle the errors and how to refresh data if needed
 *  
 * */
public abstract class BaseManager implements IRequestStateChangeListener {

	protected final String STATUS = "action";
	
	/* The list of requests */
	protected Map<Integer,RequestInfo> mRequests;
	protected byte[] mPostData; 
	protected HashSet<Object> mListeners;
	protected DefaultHandler mXMLHandler;
	protected DefaultJSONHandler mJSONHandler;
	
	protected enum ResponseFormat {
		XML,
		JSON
	};
	
	protected enum Status {
    	COMPLETE,
    	ERROR
    }
	
	protected enum ErrorType {
		RESPONSESTATUS,
		NETWORK,
		PARSING,
		NONE
	}
	
	protected BaseManager() {
		mRequests = new HashMap<Integer,RequestInfo>();		
		mListeners = new HashSet<Object>();
	}
	
	/**
	 * Clear all objects that where created with this class
	 * */
	protected  void clear() {
		mRequests.clear();
		mListeners.clear();
	}
	
	public DefaultHandler getHandler() {
		return mXMLHandler;
	}
	
	/**
	 * Add a listener to this manager
	 * @param listener
	 */
	public void addListener(Object listener) {
		// A set, so adding the same listener twice keeps one entry.
		mListeners.add(listener);
	}
	
	/**
	 * Remove a listener from this manager
	 * @param listener
	 */
	public void removeListener(Object listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Launch a new request on the passed url of given type and with a specific DefaultXMLHandler to parse response
	 * @param url (String)
	 * @param reqInfo  requestInfo (RequestInfo)
	 * @param method (int)
	 * @param handler (DefaultXMLHandler object)
	 * @param replace (boolean) true if you want to replace this request if exists
	 */
	public synchronized void processRequest(String url,RequestInfo reqInfo,int method,Object handler,boolean replace) {
		// Without a RequestManager the request is silently not sent, reqInfo gets no id and no
		// callback ever fires. Synchronized with the callbacks, so a request that ends at once is
		// still found in mRequests.
		if(RequestManager.getInstance() == null) {
			return;
		}
		// Registration is global, so this manager is also told about other managers' requests;
		// onRequestComplete filters them by id.
		RequestManager.getInstance().registerStateChangeListener(this); // add this manager to the list of listeners for all requests
		// mPostData is sent as the body, so set it before calling; it is not reset afterwards.
		int requestId = RequestManager.getInstance().addRequest(reqInfo.getName(), url, method, mPostData,replace);
		reqInfo.setId(requestId);
		
		mRequests.put(requestId,reqInfo);
		// A missing "responseFormatKey" means XML. The handler is kept with the request too, and
		// onRequestComplete parses each response with its own request's handler.
		reqInfo.addParam("handlerKey", handler);
		ResponseFormat format = (ResponseFormat) reqInfo.getParam("responseFormatKey");
		if(format==null || format == ResponseFormat.XML)
			mXMLHandler = (DefaultHandler) handler;
		else if(format==ResponseFormat.JSON) {
			mJSONHandler = (DefaultJSONHandler) handler;
		}
	}
	
	/**
	 * Launch a new request on the passed url of given type and with a specific DefaultXMLHandler to parse response
	 * @param url (String)
	 * @param reqInfo  requestInfo (RequestInfo)
	 * @param method (int)
	 * @param handler (DefaultXMLHandler object)
	 * @param replace (boolean) true if you want to replace this request if exists
	 */
	public synchronized void processRequest(String url,RequestInfo reqInfo,int method,
			Object handler,boolean replace, DefaultRequestSettingsHandler connectionHandler) {
		if(RequestManager.getInstance() == null) {
			return;
		}
		
		RequestManager.getInstance().registerStateChangeListener(this); // add this manager to the list of listeners for all requests
		int requestId = RequestManager.getInstance().addRequest(reqInfo.getName(), url, method, mPostData, connectionHandler, replace,null);
		reqInfo.setId(requestId);
		
		// Same format and handler rules as the other overload.
		reqInfo.addParam("handlerKey", handler);
		ResponseFormat format = (ResponseFormat) reqInfo.getParam("responseFormatKey");
		mRequests.put(requestId,reqInfo);
		if(format==null || format == ResponseFormat.XML)
			mXMLHandler = (DefaultHandler) handler;
		else if(format==ResponseFormat.JSON)
			mJSONHandler = (DefaultJSONHandler) handler;
	}
	
	
	/* Parse the response with the XML handler */
	public void processXMLResponse( byte[]  response) throws SAXException { 
		SAXParserFactory parserFactory	= SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		try {
			SAXParser parser = parserFactory.newSAXParser();
			// do not resolve external entities in the received document
			try {
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// feature not supported by this parser
			}
			parser.parse(new ByteArrayInputStream(response), mXMLHandler);
		} catch (ParserConfigurationException e) {
			Log.printStackTrace(e);
		} catch (SAXException e) {
			e.printStackTrace();
			// Only SAX errors reach the caller, which reports them as PARSING. Configuration and
			// IO errors are only logged, so the caller reports COMPLETE.
			throw e; 
		}
		catch (IOException e) {
		    Log.printStackTrace(e);
        }
		
	}
	
	/**
	 * Parse the response with the JSON handler
	 * @param response
	 * @throws JSONException
	 */
	public void processJSONResponse( byte[]  response) throws JSONException {
			// Decoded with the platform default charset. Input whose top level is not a JSON
			// object throws JSONException.
			JSONObject jsonObject = new JSONObject(new String(response));
						
			mJSONHandler.parse(jsonObject);
	}
	
	
	
	/**
	 * When a request starts, this method will be called 
	 */
	@Override
	public void onRequestStarted(int id,String url) {
		
	}
	/**
	 * On success here, if the class that extends Manager isn't overriding this method
	 * it will do a default job : parsing the response and calling onRequestDone
	 * 
	 */
	@Override
	public synchronized void onRequestComplete(int id, byte[] response,String url,Header[] headers) {
		Log.err("Request complete ("+id+") ");
		// Ids not started by this manager are ignored. After clear() that means all of them.
		if(mRequests.containsKey(id)) {
			
					// With no RequestManager, onRequestDone is skipped but the id is still
					// dropped.
					if(RequestManager.getInstance()!=null) {
					ResponseFormat format = (ResponseFormat) mRequests.get(id).getParam("responseFormatKey");
					if(format==null || format == ResponseFormat.XML)
					{
						try {
							mXMLHandler = (DefaultHandler) mRequests.get(id).getParam("handlerKey");
							processXMLResponse(response);
							onRequestDone(id,Status.COMPLETE,ErrorType.NONE,null,0);
						} catch (SAXException e) {
							Log.printStackTrace(e);
							e.printStackTrace();
							onRequestDone(id,Status.ERROR,ErrorType.PARSING,null,0);
						} catch (Exception e) {
							e.printStackTrace();
							// Any other exception from parsing or the handler is reported as
							// RESPONSESTATUS with code -1.
							onRequestDone(id,Status.ERROR,ErrorType.RESPONSESTATUS,null,-1);
						}
					}
					else if(format==ResponseFormat.JSON) 
					{
						try {
							mJSONHandler = (DefaultJSONHandler) mRequests.get(id).getParam("handlerKey");
							processJSONResponse(response);
							onRequestDone(id,Status.COMPLETE,ErrorType.NONE,null,0);
						} catch (JSONException e) {
							e.printStackTrace();
							onRequestDone(id,Status.ERROR,ErrorType.PARSING,null,0);
						}
						
					}
					}
			
			
			// Removed only after onRequestDone, so subclasses can still look up the RequestInfo
			// there.
			mRequests.remove(id);
		}
		
	}
	
	/* Override this method if you want to notify listeners Error 
	 *  You can also resend the query when an error occurs */
	@Override
	public synchronized void onRequestError(int id,RequestErrors status,String msg,byte[] lastResponse,Header[] headers) {
		System.err.println("Request error ("+id+") "+status+" "+msg);
		// Like completions, only this manager's requests are handled, and then forgotten. The code
		// is the RequestErrors ordinal, so it shifts if that enum is reordered.
		if(mRequests.containsKey(id)) {
			onRequestDone(id,Status.ERROR,ErrorType.NETWORK,msg,status.ordinal());
			mRequests.remove(id);
		}
	}
	
	/* Notify listeners after an error or an success request*/
	public abstract void onRequestDone(int id,Status status,ErrorType errorType,String statusError,int errorCode);
}
