package com.cytavex.tools.requests;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cytavex.tools.requests.handlers.DefaultRequestCategoryHandler;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.requests.threads.RequestExecutorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The RequestManager is a singleton and is the main entry point for the tool, most public methods are available
 * from here.
 *
 */
public class RequestManager implements IRequestListener, IRequestProgressListener, IRequestRedirectionListener {

    /* static fields */
    private static final String TAG = "RequestManager";

    /**
     * This is null until initialize runs, and getInstance returns null before that.
     */
    private static RequestManager instance = null;

    /* fields */
    private RequestCategoryHandler mCategoryHandler = null;
    private RequestSettingsHandler mRequestSettingsHandler = null;


    private RequestExecutorService mExecutor = null;

    /**
     * When false, state change listeners run on whichever thread reports the state.
     */
    private boolean mSecureCallback = false;

    /**
     * new Handler() binds to the Looper of the constructing thread, so initialize must run on a
     * thread that has a Looper (usually the main thread). Posted state callbacks then run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Each listener is mapped to itself so the map works as a set. Registering the same listener
     * twice still gives a single call per event.
     */
    private HashMap<IRequestStateChangeListener, IRequestStateChangeListener> mStateChangeListeners = new
            HashMap<IRequestStateChangeListener, IRequestStateChangeListener>();
    private HashMap<IRequestProgressListener, IRequestProgressListener> mProgressListeners = new
            HashMap<IRequestProgressListener, IRequestProgressListener>();
    private HashMap<IRequestRedirectionListener, IRequestRedirectionListener> mRedirectionListeners = new
            HashMap<IRequestRedirectionListener, IRequestRedirectionListener>();

    /**
     * Requests stay here from addRequest until they complete, fail or are cancelled, or until
     * cancelRequest or cancelAllRequests is called.
     */
    private HashMap<Integer, Request> mRequestsById = new HashMap<Integer, Request>();
    /**
     * The key is the plain concatenation of url and name. For example, url "a/b" with name "c"
     * gives "a/bc", so any pair that concatenates to the same string counts as the same request.
     */
    private HashMap<String, Integer> mRequestUrlPlusNameToId = new HashMap<String, Integer>();

    /* Methods */

    /**
     * Constructor
     *
     * @param appCtx         the application context to use to initialize the manager.
     * @param certStoreResId the ID of a raw resource containing the certificate store.
     */
    private RequestManager(Context appCtx, int certStoreResId) {
        // The category handler must exist before the executor, because the executor is built from
        // it.
        mCategoryHandler = new DefaultRequestCategoryHandler();
        mExecutor = new RequestExecutorService(mCategoryHandler);

        mRequestSettingsHandler = new DefaultRequestSettingsHandler(appCtx, certStoreResId);
    }

    /**
     * Get an instance of the manager
     *
     * @return the manager instance, or null if the manager has not been previously initialized by a call to
     * initialize(Context, int)
     */
    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Initialize the manager, this must be called at the application startup
     *
     * @param appCtx         a context to use for initializing the objects used by the manager and its tools
     * @param certStoreResId the resource ID of the certificate store (raw resource)
     */
    public static void initialize(Context appCtx, int certStoreResId) {
        // A second call is ignored and logged, so the first context and certificate store resource
        // stay in use.
        if (instance != null)
            Log.e(TAG, "request manager already initialized");
        else
            instance = new RequestManager(appCtx.getApplicationContext(), certStoreResId);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Set the category handler to use, this HAS to be called BEFORE adding any request
     * whether it's an extension or a completely new implementation of RequestCategoryHandler.
     */
    public synchronized void setCategoryHandler(RequestCategoryHandler handler) {
        // The old executor is shut down before it is replaced. Requests already handed to it stay
        // in the maps of this manager.
        if (mCategoryHandler != null && mExecutor != null)
            //stop the threads of the current executor
            mExecutor.shutdown();

        mCategoryHandler = handler;
        // The executor must be rebuilt because it is constructed around a specific category
        // handler.
        mExecutor = new RequestExecutorService(mCategoryHandler);
    }

    /**
     * Set this to a non null value to override the base request parameters used when adding a new
     * request in the this.addRequest() methods
     *
     * @see DefaultRequestSettingsHandler for base data
     * @see RequestSettingsHandler for all the adjusting fields list and corresponding getters/setters.
     */
    public void setDefaultRequestSettingsHandler(RequestSettingsHandler handler) {
        // The overloads without a settings argument read this field on each call. If it is null,
        // they return -1.
        mRequestSettingsHandler = handler;
    }


    /**
     * By calling this, state change listeners will be called sequentially through the manager's handler, if this
     * is set to false, calls will be made from the request threads
     */
    public void useOnlyOneThreadForCallbacks(boolean secure) {
        // Only state change callbacks are affected. Progress and redirection listeners are always
        // called on the request's thread.
        mSecureCallback = secure;
    }

    /**
     * This will make calls from the calling thread
     */
    public void useCurrentThreadForCallbacks() {
        // Replaces the handler with one bound to the calling thread's Looper. It is used only when
        // one-thread callbacks are enabled.
        mHandler = new Handler();
    }

    /**
     * Register to the redirection callbacks
     */
    public void registerRedirectionListener(IRequestRedirectionListener listener) {
        // Registration locks the map itself, the same lock the callbacks take while copying it.
        synchronized (mRedirectionListeners) {
            mRedirectionListeners.put(listener, listener);
        }
    }

    /**
     * Unregister from the redirection callbacks
     */
    public void unregisterRedirectionListener(IRequestRedirectionListener listener) {
        synchronized (mRedirectionListeners) {
            mRedirectionListeners.remove(listener);
        }
    }

    /**
     * Register to all progress callbacks
     */
    public void registerProgressListener(IRequestProgressListener listener) {
        synchronized (mProgressListeners) {
            mProgressListeners.put(listener, listener);
        }
    }

    /**
     * Unregister from all progress callbacks
     */
    public void unregisterProgressListener(IRequestProgressListener listener) {

        synchronized (mProgressListeners) {
            mProgressListeners.remove(listener);
        }
    }

    /**
     * Register to all request state callbacks
     */
    public void registerStateChangeListener(IRequestStateChangeListener listener) {
        synchronized (mStateChangeListeners) {
            mStateChangeListeners.put(listener, listener);
        }
    }

    /**
     * Unregister from all request state callbacks
     */
    public void unregisterStateChangeListener(IRequestStateChangeListener listener) {
        synchronized (mStateChangeListeners) {
            mStateChangeListeners.remove(listener);
        }
    }

    /**
     * Add a new request
     *
     * @param name              the request name
     * @param url               the url to call
     * @param type              the HTTP method to use.
     * @param postData          if the request is a POST, data to send, otherwise null
     * @param categoryId        the category ID of the request {@Link:RequestCategory#getId()}
     * @param settings          specific request settings: #see RequestSettingsHandler#
     * @param removeExisting    if false and a request with the same url and name exists, its ID is returned,
     *                          otherwise a new request is created
     * @param userHeaders       additional headers for the request
     * @return the request ID (locally unique) or -1 if request is not created
     */
    public synchronized int addRequest(String name, String url, int type, byte[] postData,
                                       int categoryId, RequestSettingsHandler settings, boolean removeExisting,
                                       HashMap<String, String> userHeaders) {
        // An unknown category ID or null settings returns -1 before anything is stored or queued.
        RequestCategory category = mCategoryHandler.getCategoryWithId(categoryId);
        if (category == null || settings == null) {
            Log.e(TAG, "category or settings null");
            return -1;
        }

        Request r = null;
        synchronized (this) {
            // check same url and name exists
            if (mRequestUrlPlusNameToId.containsKey(url + name) && !removeExisting)
                return mRequestUrlPlusNameToId.get(url + name);

            // creat the request
            r = new Request(name, url, type, postData, category, settings, this,
                    (settings.isRedirectListenerEnabled() ? this : null),
                    (settings.isProgressListenerEnabled() ? this : null),
                    userHeaders);

            //set credentials on this request if they have been previously set
            if (settings.getCredentials() != null)
                r.setCredentialsProviders(settings.getCredentials());

            // Both maps are always updated together, because cancellation and state callbacks
            // remove a request by its ID and by its url+name key. With removeExisting, an earlier
            // request with the same key is not cancelled; only the url+name entry is pointed at
            // the new ID, and an entry is removed only with the request it points at.
            mRequestsById.put(r.getId(), r);
            mRequestUrlPlusNameToId.put(url + name, r.getId());
        }

        //add too the queue
        mExecutor.addRequest(r);

        // r is never null here, because every path that leaves it null has already returned.
        return r.getId();
    }

    /**
     * Add a request with default settings.
     *
     * @see RequestManager#addRequest(String, String, int, byte[], int, RequestSettingsHandler, boolean,
     * HashMap)
     */
    public int addRequest(String name, String url, int type, byte[] postData, int categoryId) {
        return addRequest(name, url, type, postData, categoryId, mRequestSettingsHandler, false, null);
    }

    /**
     * Add a request with default settings.
     *
     * @see RequestManager#addRequest(String, String, int, byte[], int, RequestSettingsHandler, boolean,
     * HashMap)
     */
    public int addRequest(String name, String url, int type, byte[] postData, int categoryId,
                          HashMap<String, String> userHeaders) {
        return addRequest(name, url, type, postData, categoryId, mRequestSettingsHandler, false, userHeaders);
    }

    /**
     * Add a request in default category and settings handler.
     *
     * @see RequestManager#addRequest(String, String, int, byte[], int, RequestSettingsHandler, boolean,
     * HashMap)
     */
    public int addRequest(String name, String url, int type, byte[] postData) {
        // The default category ID is read from whichever category handler is current at call time.
        return addRequest(name, url, type, postData, mCategoryHandler.getDefaultCategoryId());
    }

    public int addRequest(String name, String url, int type, byte[] postData, boolean removeExisting) {
        return addRequest(name, url, type, postData, mCategoryHandler.getDefaultCategoryId(),
                mRequestSettingsHandler, removeExisting, null);
    }

    /**
     * see RequestManager#addRequest(String, String, int, byte[], int, RequestSettingsHandler, boolean,
     * HashMap) for details
     */
    public int addRequest(String name, String url) {
        // A GET with null post data, in the default category with default settings.
        return addRequest(name, url, Request.HTTP_GET_REQUEST, null);
    }

    /**
     * Add a new request in the default category
     *
     * @param name              the request name
     * @param url               the url to call
     * @param type              the HTTP method to use.
     * @param postData          if the request is a POST, data to send, otherwise null
     * @param settings          specific request settings
     * @param removeExisting    if false and a request with the same url and name exists, its ID is returned,
     *                          otherwise a new request is created
     * @param userHeaders       additional headers for the request
     * @return the request ID (locally unique) or -1 if request is not created
     */
    public int addRequest(String name, String url, int type, byte[] postData,
                          DefaultRequestSettingsHandler settings, boolean removeExisting,
                          HashMap<String, String> userHeaders) {
        return addRequest(name, url, type, postData, mCategoryHandler.getDefaultCategoryId(),
                settings, removeExisting, userHeaders);
    }

    /**
     * Cancel all requests regardless of the category
     *
     * @param pendingOnly if true, only pending requests are cancelled, otherwise on going and pending (marked as
     *                    cancelled for others) requests are cancelled.
     */
    public void cancelAllRequests(boolean pendingOnly, boolean removePending) {
        // cancel references in the executor
        mExecutor.cancelAllRequests(false);
        synchronized (this) {
            // Iterate a copy, because cancel may call back into onRequestStateChanged on this
            // thread. That callback removes entries from these maps, and the lock on this is
            // reentrant.
            ArrayList<Request> requests = new ArrayList<Request>(mRequestsById.values());
            //cancel started requests if needed
            for (Request p : requests) {
                synchronized (p) {
                    // Pending requests are left to the executor call above.
                    // With pendingOnly true, no request's cancel() is called here.
                    if (!pendingOnly && p.getRequestStatus() != Request.STATUS_WAITING)
                        p.cancel(removePending);
                }
            }
            // Both maps are emptied whatever the flags were, so later cancelRequest calls return
            // false for these IDs.
            mRequestsById.clear();
            mRequestUrlPlusNameToId.clear();
        }
    }

    /**
     * Returns false only when the ID is unknown, which includes requests that already completed,
     * failed or were cancelled. Otherwise it returns true, even if cancel throws.
     */
    public boolean cancelRequest(int requestId, boolean onlyIfPending, boolean removePending) {
        Request p;
        synchronized (this){
            // The maps are cleared under the manager lock before the request lock is taken, so the
            // two locks are never held together. A later cancelled-state callback then finds
            // nothing left to remove.
            p = mRequestsById.remove(requestId);
            if (p == null)
                return false;
            mRequestUrlPlusNameToId.values().remove(p.getId());
        }
        synchronized (p){
            mExecutor.cancelRequest(requestId, false);
            // a pending request is only marked as cancelled
            if (p.getRequestStatus() == Request.STATUS_WAITING) {
                // A pending request is not cancelled through cancel(). It is only moved to the
                // cancelled state, which is reported to listeners.
                p.changeStatus(Request.STATUS_CANCELLED);
            }
            else if (!onlyIfPending){
                try {
                    p.cancel(removePending);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * @see IRequestStateChangeListener
     */
    @Override
    public void onRequestStateChanged(final Request request, int requestState) {
        // Any other state is ignored. Running leaves the request in the maps; complete, error
        // and cancelled unregister it.
        switch (requestState) {
            case Request.STATUS_RUNNING:

                // This unlocked emptiness check is only a shortcut. The list is checked again
                // under the lock before copying.
                if (mStateChangeListeners.isEmpty())
                    return;

                //call listeners synchronized if secure callback
                if (mSecureCallback) {
                    // The posted runnable reads the request's getters when it runs, not when the
                    // state changed.
                    mHandler.post(new Runnable() {
                        @Override
                        public synchronized void run() {
                            List<IRequestStateChangeListener> changeListeners;
                            synchronized (mStateChangeListeners) {
                                if (mStateChangeListeners.isEmpty())
                                    return;

                                // The snapshot lets a listener register or unregister from inside
                                // its callback without concurrent modification. It also means the
                                // lock is not held while listeners run.
                                changeListeners = new ArrayList<IRequestStateChangeListener>(
                                        mStateChangeListeners.values());
                            }
                            //call each listener
                            for (IRequestStateChangeListener l : changeListeners) {
                                // Each listener is isolated, so one throwing does not stop the
                                // others from being notified.
                                try {
                                    l.onRequestStarted(request.getId(), request.getFilePath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });
                    //not synchronized
                } else {
                    // call each different listener
                    if (!mStateChangeListeners.isEmpty()) {
                        List<IRequestStateChangeListener> changeListeners;
                        synchronized (mStateChangeListeners) {
                            if (mStateChangeListeners.isEmpty())
                                return;

                            changeListeners = new ArrayList<IRequestStateChangeListener>(
                                    mStateChangeListeners.values());
                        }
                        //call each listener
                        for (IRequestStateChangeListener l : changeListeners) {
                            try {
                                l.onRequestStarted(request.getId(), request.getFilePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

            // The request is unregistered before listeners are told. A listener may therefore add
            // a request with the same url and name from onRequestComplete, and it gets a new ID.
            case Request.STATUS_COMPLETE:
                synchronized (this) {
                    mRequestsById.remove(request.getId());
                    mRequestUrlPlusNameToId.values().remove(request.getId());
                }

                if (!mStateChangeListeners.isEmpty()) {
                    //call listeners synchronized if secure callback
                    if (mSecureCallback) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<IRequestStateChangeListener> changeListeners;
                                synchronized (mStateChangeListeners) {
                                    if (mStateChangeListeners.isEmpty())
                                        return;

                                    changeListeners = new ArrayList<IRequestStateChangeListener>(
                                            mStateChangeListeners.values());
                                }

                                //call each listener
                                for (IRequestStateChangeListener l : changeListeners) {
                                    try {
                                        l.onRequestComplete(request.getId(), request.getResponseBytes(),
                                                request.getFilePath(), request.getResponseHeaders());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        //not synchronized
                    } else {
                        // call each different listener
                        if (!mStateChangeListeners.isEmpty()) {
                            List<IRequestStateChangeListener> changeListeners;
                            synchronized (mStateChangeListeners) {
                                if (mStateChangeListeners.isEmpty())
                                    return;
                                changeListeners = new ArrayList<IRequestStateChangeListener>(
                                        mStateChangeListeners.values());
                            }

                            //call each listener
                            for (IRequestStateChangeListener l : changeListeners) {
                                // HashMap accepts a null key, so registerStateChangeListener(null)
                                // stores a null entry. It is skipped on this path.
                                if (l == null)
                                    continue;
                                try {
                                    l.onRequestComplete(request.getId(), request.getResponseBytes(),
                                            request.getFilePath(), request.getResponseHeaders());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                break;

            case Request.STATUS_ERROR:
                synchronized (this) {
                    mRequestsById.remove(request.getId());
                    mRequestUrlPlusNameToId.values().remove(request.getId());
                }
                if (!mStateChangeListeners.isEmpty()) {
                    //call listeners synchronized if secure callback
                    if (mSecureCallback) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<IRequestStateChangeListener> changeListeners;
                                synchronized (mStateChangeListeners) {
                                    if (mStateChangeListeners.isEmpty())
                                        return;

                                    changeListeners = new ArrayList<IRequestStateChangeListener>(
                                            mStateChangeListeners.values());
                                }
                                //call each listener

                                for (IRequestStateChangeListener l : changeListeners) {
                                    try {
                                        l.onRequestError(request.getId(), request.getRequestError(),
                                                request.getRequestErrorMessage(), request.getResponseBytes(),
                                                request.getResponseHeaders());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        //not synchronized
                    } else {
                        // call each different listener
                        if (!mStateChangeListeners.isEmpty()) {
                            List<IRequestStateChangeListener> changeListeners;
                            synchronized (mStateChangeListeners) {
                                if (mStateChangeListeners.isEmpty())
                                    return;
                                changeListeners = new ArrayList<IRequestStateChangeListener>(
                                        mStateChangeListeners.values());
                            }
                            //call each listener
                            for (IRequestStateChangeListener l : changeListeners) {
                                try {
                                    l.onRequestError(request.getId(), request.getRequestError(),
                                            request.getRequestErrorMessage(), request.getResponseBytes(),
                                            request.getResponseHeaders());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;

            // There is no separate cancel callback. Listeners learn of a cancellation through
            // onRequestError with RequestErrors.CANCELLED and a fixed message.
            case Request.STATUS_CANCELLED:
                synchronized (this) {
                    mRequestsById.remove(request.getId());
                    mRequestUrlPlusNameToId.values().remove(request.getId());
                }
                if (!mStateChangeListeners.isEmpty()) {
                    //call listeners synchronized if secure callback
                    if (mSecureCallback) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<IRequestStateChangeListener> changeListeners;
                                synchronized (mStateChangeListeners) {
                                    if (mStateChangeListeners.isEmpty())
                                        return;

                                    changeListeners = new ArrayList<IRequestStateChangeListener>(
                                            mStateChangeListeners.values());
                                }

                                //call each listener
                                for (IRequestStateChangeListener l : changeListeners) {
                                    try {
                                        l.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user",
                                                request.getResponseBytes(), request.getResponseHeaders());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        //not synchronized
                    } else {
                        // call each different listener
                        if (!mStateChangeListeners.isEmpty()) {
                            List<IRequestStateChangeListener> changeListeners;
                            synchronized (mStateChangeListeners) {
                                if (mStateChangeListeners.isEmpty())
                                    return;

                                changeListeners = new ArrayList<IRequestStateChangeListener>(
                                        mStateChangeListeners.values());
                            }
                            //call each listener
                            for (IRequestStateChangeListener l : changeListeners) {
                                try {
                                    l.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user",
                                            request.getResponseBytes(), request.getResponseHeaders());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * @see IRequestProgressListener
     */
    @Override
    public int onProgressChanged(int id, long progress, long max) {

        // Returns -1 unless some listener returns 0 or more. The last such value in HashMap
        // iteration order wins, and that order is unspecified. For example, returns of 3, -1 and 7
        // in that order give 7.
        int result = -1;

        //call each different listener synchronized
        List<IRequestProgressListener> copy;
        synchronized (mProgressListeners) {
            if (mProgressListeners.isEmpty())
                return -1;

            copy = new ArrayList<IRequestProgressListener>(mProgressListeners.values());
        }

        for (IRequestProgressListener p : copy) {
            // Exceptions are not caught here. One throwing listener skips the remaining listeners
            // and propagates to the request.
            int newResult = p.onProgressChanged(id, progress, max);

            if (newResult > -1)
                result = newResult;
        }

        return result;
    }

    /**
     * @see IRequestRedirectionListener
     */
    @Override
    public boolean onRedirectionPossible(int id, int count, String location) {

        //call each different listener synchronized
        List<IRequestRedirectionListener> copy;
        synchronized (mRedirectionListeners) {
            // With no listeners, every redirection is allowed.
            if (mRedirectionListeners.isEmpty())
                return true;
            copy = new ArrayList<IRequestRedirectionListener>(mRedirectionListeners.values());
        }

        // call listeners
        for (IRequestRedirectionListener p : copy) {
            // The first listener that refuses vetoes the redirection, and the listeners after it
            // are not asked.
            if (!p.onRedirectionPossible(id, count, location))
                return false;
        }

        return true;
    }

    /**
     * Synchronized on the manager, like setCategoryHandler, so the handler returned is the current
     * one.
     */
    public synchronized RequestCategoryHandler getCurrentCategoryHandler() {
        return mCategoryHandler;
    }
}
