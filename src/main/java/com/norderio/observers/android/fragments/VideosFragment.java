/*
 * Shows video news items from the shared NewsManager singleton in a list. When the layout holds a
 * pull-to-refresh list, it also fills a detail header for the checked video. When the activity is
 * created, it either renders videos the manager already has, or shows a loading view, registers
 * itself as a listener and asks the manager to fetch videos for the device language. Manager
 * callbacks post their UI work through a Handler created in onCreate, so views are touched on the
 * main thread. Refresh gestures from either list type go through refresh(), whose isRefreshing
 * flag tells the callbacks to close the refresh indicator.
 */
package com.norderio.observers.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.toolbox.Log;
import com.android.toolbox.ToolBox;
import com.android.toolbox.listeners.OnCustomClickListenerInterface;
import com.norderio.observers.France24;
import com.norderio.observers.R;
import com.norderio.observers.android.adapters.NewsAdapter;
import com.norderio.observers.android.adapters.VideosAdapter;
import com.norderio.observers.android.listeners.INewsListeners;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.models.VideoNewsItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.woozzu.android.widget.RefreshableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class VideosFragment extends AbstractFragment implements View.OnClickListener, OnCustomClickListenerInterface, INewsListeners,
		RefreshableListView.OnRefreshListener {

	private final static String TAG = VideosFragment.class.getSimpleName();

	/**
	 * Holds either the RefreshableListView from list_home or, when pull_refresh_list exists, the
	 * inner list of that widget, which replaces the first.
	 */
	private ListView mListView = null;
	/**
	 * Non-null only in the pull-to-refresh layout; its presence makes item clicks fill the header
	 * instead of opening the video directly.
	 */
	private PullToRefreshListView mPullRefreshListView;

	private VideosAdapter mVideosAdapter = null;
	private View mPhoneFooterView = null;

	private NewsManager mNewsManager = NewsManager.getInstance();

	/**
	 * Set by refresh() and read by both callbacks to decide whether a refresh indicator must be
	 * closed; cleared after each callback.
	 */
	private boolean isRefreshing;

	private TextView mSelectedVideoAuthor;
	private TextView mSelectedVideoDate;
	private ImageView mSelectedVideoThumb;
	private TextView mSelectedVideoTitle;
	
	/**
	 * Bound to the thread that runs onCreate, which is the main thread for fragment lifecycle
	 * calls.
	 */
	private Handler mHandler;

	private View mLayoutProgressBarNews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_videos, container, false);

		mSelectedVideoThumb = (ImageView) view.findViewById(R.id.item_news_layout_large_image);
		mSelectedVideoTitle = (TextView) view.findViewById(R.id.item_news_layout_large_title);
		mSelectedVideoAuthor = (TextView) view.findViewById(R.id.item_news_layout_large_authors);

		mSelectedVideoDate = (TextView) view.findViewById(R.id.item_news_layout_large_date);
		// The date stays hidden even though setSelectedVideo still sets its text.
		if (mSelectedVideoDate != null) {
			mSelectedVideoDate.setVisibility(View.INVISIBLE);
		}

		// The cast requires any list_home view to be a RefreshableListView; when the view is
		// absent this is null.
		mListView = (RefreshableListView) view.findViewById(R.id.list_home);

		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);

		if (mPullRefreshListView != null) {
			mPullRefreshListView.setShowIndicator(false);
			mListView = mPullRefreshListView.getRefreshableView();
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					refresh();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					refresh();
				}
			});

		}

		// Only a RefreshableListView gets this fragment as its refresh listener; single choice
		// mode lets getCheckedItemPosition track the selected video.
		if (mListView != null) {
			if (mListView instanceof RefreshableListView) {
				((RefreshableListView) mListView).setOnRefreshListener(this);
			}

			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		mLayoutProgressBarNews = view.findViewById(R.id.loadingLayout);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is kept across view recreation because onDestroyView only detaches it.
		if (mVideosAdapter == null) {
			mVideosAdapter = new VideosAdapter(getActivity().getApplicationContext());
		}

		if (mListView != null) {
			mListView.setAdapter(mVideosAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Log.e(TAG, "[onItemClick] position:" + position);

					// In the pull-to-refresh layout a click shows the video in the header;
					// otherwise the host activity opens the video by id.
					if (mPullRefreshListView != null) {
						NewsItem news = (NewsItem) mListView.getAdapter().getItem(position);
						setSelectedVideo(news);
					} else {
						if (mListeningActivity != null) {
							NewsItem news = mVideosAdapter.getItem(position);
							if (news != null) {
								mListeningActivity.showVideos(news.getId());
							}
						}
					}
				}
			});
		}

		// First load: show the spinner, listen, then fetch; LANG maps the device language code to
		// the argument fetchVideos takes.
		if (!mNewsManager.gotVideosData()) {
			mLayoutProgressBarNews.setVisibility(View.VISIBLE);
			mNewsManager.addListener(this);
			mNewsManager.fetchVideos(France24.LANG.get(Locale.getDefault().getLanguage()));
		} else {
			setNewsLayout(mNewsManager.getAllVideos());
		}
	}

	/**
	 * Keeps, in order, only ids present in the manager's news map that also resolve to a video
	 * item, then hands that list to the adapter; a null list yields an empty adapter.
	 */
	private void setNewsLayout(List<Long> ids) {
		Log.e(TAG, "setNewsLayout size:" + ids.size());

		if (mVideosAdapter != null) {
			List<VideoNewsItem> editoList = new ArrayList<VideoNewsItem>();

			if (ids != null) {
				for (Long id : ids) {
					Log.e(TAG, "looking for news id " + id);
					if (mNewsManager.getNews().containsKey(id)) {
						VideoNewsItem news = mNewsManager.getVideosById(id);
						if (news != null) {
							editoList.add(news);
							Log.e(TAG, "adding news Id : " + news.getId());
						}
					}
				}
			}

			mLayoutProgressBarNews.setVisibility(View.GONE);
			mVideosAdapter.setData(editoList);
		}

	}

	/**
	 * Hands the vector to the adapter, and in the pull-to-refresh layout checks the first video
	 * when nothing is checked yet.
	 */
	private void setNewsLayout(Vector<VideoNewsItem> news) {
		Log.e(TAG, "setNewsLayout size:" + news.size());

		if (mVideosAdapter != null) {
			mLayoutProgressBarNews.setVisibility(View.GONE);
			mVideosAdapter.setData(news);
		}

		if (mPullRefreshListView != null && mListView != null) {

			// Select the first video when nothing is checked yet
			if (mListView.getCheckedItemPosition() == ListView.INVALID_POSITION
					&& mListView.getAdapter().getCount() > 0) {

				// The first item's id is looked up again in the list's own adapter; the position
				// is INVALID_POSITION when no item has that id.
				long itemId = mVideosAdapter.getItemId(0);
				int position = getItemPositionByAdapterId(mListView, itemId);

				boolean clickPerformed = false;
				if (position != ListView.INVALID_POSITION) {
					// performItemClick runs the item click listener, which fills the header
					// through setSelectedVideo; the check mark is posted so it is applied after
					// this pass.
					clickPerformed = mListView.performItemClick(null, position, itemId);

					mHandler.post(new Runnable() {
						public void run() {
							mListView.setItemChecked(position, true);
						}
					});
				}

				Log.e(TAG, "[setNewsLayout] : " + itemId + " clickPerformed : " + clickPerformed + " at position :"
						+ position);
			}
		}
	}

	/**
	 * Linear scan returning the first match; for item ids 5, 9, 9 and id 9 the result is 1.
	 */
	private int getItemPositionByAdapterId(ListView listView, long id) {
		if (listView != null && listView.getAdapter() != null) {
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				Log.e(TAG, "getItemPositionByAdapterId " + id + " vs " + listView.getAdapter().getItemId(i));
				if (listView.getAdapter().getItemId(i) == id) {
					Log.e(TAG, "found a id " + id + " at position " + i);
					return i;
				}
			}
		}
		return ListView.INVALID_POSITION;
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "[onDestroyView]");
		super.onDestroyView();
		if (mListView != null) {
			// Detaching the adapter lets the old views go while mVideosAdapter itself is reused.
			mListView.setAdapter(null);
		}

	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "[onDestroy]");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume so no callbacks arrive while paused.
		mNewsManager.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mNewsManager.addListener(this);
	}

	@Override
	public void onClick(View v) {
		Log.e(TAG, "[onClick] view:" + v.getId());
		switch (v.getId()) {

		case R.id.item_news_layout_large_image:
			if (mListeningActivity != null) {
				// Opens the video at the currently checked list position.
				NewsItem news = (NewsItem) mListView.getAdapter().getItem(mListView.getCheckedItemPosition());
				mListeningActivity.showVideos(news.getId());
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Intentionally does nothing for this fragment.
	 */
	@Override
	public void update() {

	}

	@Override
	public void OnCustomClick(View aView, int position) {
		switch (aView.getId()) {

		case R.id.item_news_rootview:
			if (mListeningActivity != null) {
				NewsItem news = (NewsItem) mListView.getAdapter().getItem(mListView.getCheckedItemPosition());
				mListeningActivity.showVideos(news.getId());
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onNewsReceived(List<Long> ids) {
		// Captured now because the flag is cleared below before the posted runnable runs.
		final boolean completeRefreshing = isRefreshing;
		// Listening is one-shot; refresh() or onResume registers again.
		mNewsManager.removeListener(this);

		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				setNewsLayout(mNewsManager.getAllVideos());
				if (completeRefreshing) {
					if (mListView != null && mListView instanceof RefreshableListView) {
						((RefreshableListView) mListView).completeRefreshing();
					}
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
					}
				}
			}
		});
		
		if (isRefreshing) {
			isRefreshing = false;
		}
	}

	@Override
	public void onNewsError(String details) {
		// Only a user-started refresh has an indicator to close.
		if (isRefreshing) {
			isRefreshing = false;

			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mListView != null && mListView instanceof RefreshableListView) {
						((RefreshableListView) mListView).completeRefreshing();
					}
					if (mPullRefreshListView != null) {
						mPullRefreshListView.onRefreshComplete();
					}
				}
			});
		}

		// The first fetch showed the spinner.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mLayoutProgressBarNews.setVisibility(View.GONE);
			}
		});

		// Called directly on the callback thread, not through the handler.
		mListeningActivity.popupError(getString(R.string.network_error));
	}

	@Override
	public void onRefresh(RefreshableListView listView) {
		refresh();
	}

	public void refresh() {
		// Set before fetching so the callback sees it.
		isRefreshing = true;
		mNewsManager.addListener(this);
		mNewsManager.fetchVideos(France24.LANG.get(Locale.getDefault().getLanguage()));
	}

	/**
	 * A null item removes the thumbnail's click listener so onClick cannot open a stale selection;
	 * otherwise the header shows this item and the thumbnail opens the checked video.
	 */
	public void setSelectedVideo(NewsItem news) {

		if (news != null) {
			Log.e(TAG, "[setSelectedVideo] select video " + news.getTitle() + " | position:" + mListView.getCheckedItemPosition());

			if (mSelectedVideoThumb != null) {
				ToolBox.downloadImage(news.getImageUrl(), mSelectedVideoThumb);
				mSelectedVideoThumb.setOnClickListener(this);
			}

			if (mSelectedVideoTitle != null) {
				mSelectedVideoTitle.setText(news.getTitle());
			}

			if (mSelectedVideoDate != null) {
				mSelectedVideoDate.setText(news.getFormattedPublishDate());
			}

			if (mSelectedVideoAuthor != null) {
				NewsAdapter.setAuthor(news, mSelectedVideoAuthor);
			}
		} else {
			if (mSelectedVideoThumb != null) {
				mSelectedVideoThumb.setOnClickListener(null);
			}
		}

	}

}
