/*
 * Shows a splash screen while news, videos and a tweet timeline load, then opens MainActivity.
 * onResume starts at the first missing step: without news it runs requestInit, with news but no
 * videos it fetches videos, and with both it launches at once. The activity listens on the news
 * manager and Twitter manager singletons. onNewsReceived asks for videos, or for the public
 * timeline once videos with data are present, and either timeline answer launches MainActivity.
 * launchActivity sets mustStop, which turns later callbacks into no-ops so the launch happens
 * once, while news errors open a retry dialog.
 */
package com.norderio.observers.android.activities;

import android.content.Intent;
import android.httpimage.HttpImageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.toolbox.Log;
import com.android.toolbox.ToolBox;
import com.android.toolbox.social.twitter.TwitterManager;
import com.norderio.observers.France24;
import com.norderio.observers.R;
import com.norderio.observers.android.fragments.DialogAlertFragment;
import com.norderio.observers.android.listeners.INewsListeners;
import com.norderio.observers.managers.NewsManager;

import java.util.List;
import java.util.Locale;

import twitter4j.Status;

public class SplashActivity extends BaseActivity
		implements View.OnClickListener, INewsListeners, TwitterManager.ITwitterListener {
	public static final String TAG = SplashActivity.class.getSimpleName();
	
	/**
	 * Created in onCreate, so it posts to the UI thread's looper; error handling and retries run
	 * through it.
	 */
	private Handler mHandler;
	private ProgressBar mProgressBar;
	/**
	 * Read only by launchActivity, where it selects relaunching the package and killing the
	 * process, together with an SDK level below Gingerbread.
	 */
	private boolean mShouldKillApp;
	/**
	 * Set once the next screen is launched; each callback checks it, so a late answer from a
	 * manager cannot launch twice or open an error dialog.
	 */
	private boolean mustStop;
	
	private NewsManager mNewsManager = NewsManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(mActionBar != null)
		    mActionBar.hide();
		
		mHandler = new Handler();
		
		ToolBox.setDefaultOrientation(this);
		
		boolean isPhone = ToolBox.isPhone(getApplicationContext());
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.i(TAG, "metrics.densityDpi " + metrics.densityDpi);
		Log.i(TAG, "DisplayMetrics.DENSITY_MEDIUM " + DisplayMetrics.DENSITY_MEDIUM);
		Log.i(TAG, "mIsPhone " + isPhone);
		// adjust parameters per device
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH && isPhone) {
		    getHttpImageManager().setDecodingPixelConstraint(80000);
		    getHttpImageManager().setBitmapMemoryCacheSize(20);
		}

		setContentView(R.layout.activity_splash);
		
		TextView buildNumber = (TextView)findViewById(R.id.buildnumber); 
		// The label is filled only when the layout has the view; the buildnumber string is
		// formatted with the build date and build number strings.
		if(buildNumber != null) buildNumber.setText(
		    String.format(getString(R.string.buildnumber), getString(R.string.date_build), getString(R.string.buildnum)));

		mProgressBar = (ProgressBar)findViewById(R.id.progress_splash);

        // Registered here and removed in onDestroy, so timeline answers reach this activity for
        // its whole lifetime.
        TwitterManager.getInstance().addListener(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
	protected void onResume() {
		super.onResume();
		
		// Asks the Twitter manager for user info only when it holds no user yet.
		if(TwitterManager.getInstance().getUser() == null) {
            TwitterManager.getInstance().getUserInfo();
		}
		
		if(!mNewsManager.hasNews()) {
            requestInit();
        } else if (!mNewsManager.hasVideos()) {
            mNewsManager.addListener(this);
            // The default locale's language code is mapped through the application's language
            // table to choose the feed.
            mNewsManager.fetchVideos(France24.LANG.get(Locale.getDefault().getLanguage()));
        } else launchActivity(true);
	}

	// Shows the progress bar and starts fetching the news
	public void requestInit() {
		Log.i(TAG, "requestInit");
		mProgressBar.setVisibility(View.VISIBLE);
        
		// The listener is registered before the fetch starts, so it is in place when the manager
		// answers.
		mNewsManager.addListener(this);
		mNewsManager.fetchNews(France24.LANG.get(Locale.getDefault().getLanguage()));
	}

	@Override
	public void onClick(View v) {
	}
	
	private void launchActivity(boolean online) {
	    // Raised first, so callbacks still queued after this point are ignored.
	    mustStop = true;
	    Intent onlineIntent = new Intent(this, MainActivity.class);
        if (online)
            onlineIntent.putExtra(MainActivity.EXTRA_ONLINE, true);
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && mShouldKillApp) {
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                startActivity(i);
                // Kills this process right after starting the relaunch intent, so nothing after
                // this line runs.
                android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
            } else {
                startActivity(onlineIntent);
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both managers are singletons that outlive the activity; removing the listeners stops
		// them from calling into a destroyed screen.
		mNewsManager.removeListener(this);
		TwitterManager.getInstance().removeListener(this);
	}
	
	 public HttpImageManager getHttpImageManager() {
	        return ((France24) getApplication()).getHttpImageManager();
	    }

    @Override
    public void OnTwitterLoggedIn() {
        
    }

    @Override
    public void OnTwitterLoggedOut() {
        
    }

    @Override
    public void OnTwitterUserInfoReceived() {
    }

    @Override
    public void OnTwitterLogginError(String details) {
        
    }

    @Override
    public void OnTwitterTweetSent() {
    }

    @Override
    public void OnTwitterTweetError(String details) {
    }

    @Override
    public void onNewsReceived(List<Long> id) {
        Log.e(TAG, "onNewsReceived");
        if(!mustStop) {
            // Same as !hasVideos() || !gotVideosData(): videos are fetched when absent or when
            // present without data, otherwise the step moves on to the timeline.
            if(!mNewsManager.hasVideos() || (mNewsManager.hasVideos() && !mNewsManager.gotVideosData())) {
                Log.e(TAG, "requesting videos");
                mNewsManager.fetchVideos(France24.LANG.get(Locale.getDefault().getLanguage()));
            } else {
                // The account is picked for the device language; its answer arrives in
                // OnTwitterUserTimelineReceived or OnTwitterUserTimelineError.
                TwitterManager.getInstance().getPublicUserTimeline(France24.getTwitterAccount(France24.LANG.get(Locale.getDefault().getLanguage())));
            }
        }
    }

    @Override
    public void onNewsError(final String details) {
        
        // Posted through mHandler, so the dialog is built on the UI thread whichever thread
        // reports the error.
        if(!mustStop) mHandler.post(new Runnable() {

            @Override
            public void run() {
                goOfflineError(details);
            }});
    }
	
	
	private void goOfflineError(String details) {
	    mProgressBar.setVisibility(View.GONE);
			
		DialogAlertFragment frag = new DialogAlertFragment();
		frag.setTitle(getString(R.string.app_name));
		Log.e(TAG, "goOfflineError | message : " + details);
		frag.setDescription(getString(R.string.network_error));
		// OK closes the splash.
		frag.setOkButton(getString(R.string.ok_txt), new DialogAlertFragment.OnClickListener() {

			@Override
			public void onClick(DialogFragment dialog, int which) {
			    finish();
			}

		});
		
		// The cancel slot acts as Retry: posted through mHandler, it shows the progress bar again
		// and reruns requestInit.
		frag.setCancelButton(getString(R.string.retry), new DialogAlertFragment.OnClickListener() {

			@Override
			public void onClick(DialogFragment dialog, int which) {
			    mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                        requestInit();
                    }});
			}

		});
		
		// The error may come while the splash is in the background, after its state was saved.
		getSupportFragmentManager().beginTransaction().add(frag, TAG_DIALOG).commitAllowingStateLoss();
	}

    @Override
    public void OnTwitterUserTimelineReceived(List<Status> tweets) {
        if(!mustStop) {
            Log.e(TAG, "OnTwitterUserTimelineReceived");
            // The received tweets go to the news manager before the launch.
            mNewsManager.processTweets(tweets);
            launchActivity(true);
        }
    }

    @Override
    public void OnTwitterUserTimelineError(String details) {
        if(!mustStop) {
            Log.e(TAG, "OnTwitterUserTimelineError:"+details);
            // On failure the manager's loadTweets runs instead, and the launch still goes ahead,
            // so a timeline error does not hold the user on the splash.
            mNewsManager.loadTweets();
            launchActivity(true);
        }
    }
}
