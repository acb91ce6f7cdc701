/*
 * Backs a news list whose rows use one of three layouts: large image, square image or no image.
 * setData wraps each item with a type from typeFor and stores it in mAllNews. mNews is what the
 * list shows, either mAllNews itself or a filtered copy built by setSearchFilter. getView inflates
 * one row layout holding all three variants, shows the variant matching the type and hands its
 * fields to setLayout. setLayout fills title and author and loads an image, looking up a URL
 * through UrlImageExtractor when the item has none and trying the article's next image when a
 * download fails.
 */
package com.norderio.observers.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.httpimage.HttpImageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.toolbox.Log;
import com.android.toolbox.ToolBox;
import com.android.toolbox.listeners.OnCustomClickListener;
import com.android.toolbox.listeners.OnCustomClickListenerInterface;
import com.android.toolbox.views.CheckableRelativeLayout;
import com.android.utils.StringUtility;
import com.norderio.observers.France24;
import com.norderio.observers.R;
import com.norderio.observers.managers.UrlImageExtractor;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.models.NewsItemAdapter;
import com.norderio.observers.models.VideoNewsItem;

import de.l3s.boilerpipe.document.Article;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
	private static final String TAG = NewsAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	/**
	 * mNews is the same list as mAllNews when no search is active; the list methods read mNews,
	 * while getAllNews reads mAllNews.
	 */
	private List<NewsItemWithType> mAllNews, mNews;
	private Context mContext;
	/**
	 * May be null; then rows get no click listener.
	 */
	private OnCustomClickListenerInterface mCallback;

	public enum TYPE {
		LARGE_IMAGE, SQUARE_IMAGE, NO_IMAGE;

		/**
		 * Inverse of ordinal(): 1 gives SQUARE_IMAGE, and values outside 0..2 throw.
		 */
		public static TYPE fromOrd(int i) {
			if (i < 0 || i >= values().length) {
				throw new IndexOutOfBoundsException("Invalid ordinal");
			}

			return values()[i];
		}
	};

	/**
	 * Pairs an item with its layout type, computed once in setData, so getView and getItemViewType
	 * need not classify it again.
	 */
	public static class NewsItemWithType {
		public final NewsItem newsItem;
		public final TYPE type;

		public NewsItemWithType(NewsItem newsItem, TYPE type) {
			this.newsItem = newsItem;
			this.type = type;
		}
	}

	public NewsAdapter(Context context) {
		this(context, null);
	}

	public NewsAdapter(Context context, OnCustomClickListenerInterface callback) {
		mInflater = LayoutInflater.from(context);
		mAllNews = new ArrayList<NewsItemWithType>();
		mNews = mAllNews;
		mContext = context;
		mCallback = callback;
	}

	public void setData(List<NewsItem> data) {
		// The list is cleared in place and mNews is pointed back at it, so new data also drops any
		// active search filter.
		mAllNews.clear();
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				NewsItem ni = data.get(i);
				Log.d(TAG, "[setData] inserting news :" + ni.getTitle());

				mAllNews.add(new NewsItemWithType(ni, typeFor(ni)));
			}
		}

		mNews = mAllNews;

		notifyDataSetChanged();
	}

	/**
	 * Tweets get LARGE_IMAGE when the tweet is an image, SQUARE_IMAGE when an image still needs
	 * extraction or a URL is known, and NO_IMAGE otherwise. Other items need a URL and are sized
	 * by their ratio: 16:9 gives LARGE_IMAGE, 4:3 gives SQUARE_IMAGE, and anything else gives
	 * NO_IMAGE.
	 */
	private static TYPE typeFor(NewsItem ni) {
		TYPE type;

		if (ni.isTweet()) {
			if (ni.isImage())
				type = TYPE.LARGE_IMAGE;
			else {
			    Log.e(TAG, "[typeFor] newsItem needExtraction:" + ni.needImageExtraction() + " imageUrl:" + ni.getImageUrl());
				if(ni.needImageExtraction() || StringUtility.notEmpty(ni.getImageUrl()))
					type = TYPE.SQUARE_IMAGE;
				else type = TYPE.NO_IMAGE;
			}
		} else {
			if (StringUtility.notEmpty(ni.getImageUrl())) {
				France24.IMAGERATIO ratio = France24.getImageRatio(ni
						.getRatio());

				switch (ratio) {

				case R16_9:
					type = TYPE.LARGE_IMAGE;
					break;
				case R4_3:
					type = TYPE.SQUARE_IMAGE;
					break;
				default:
					type = TYPE.NO_IMAGE;
					break;
				}
			} else {
				type = TYPE.NO_IMAGE;
			}
		}

		return type;
	}

	public List<NewsItemWithType> getData() {
		return mNews;
	}

	@Override
	public int getItemViewType(int position) {
		// The ordinal lies between 0 and 2, below getViewTypeCount, as the list view requires.
		return mNews.get(position).type.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE.values().length;
	}

	@Override
	public int getCount() {
		return mNews == null ? 0 : mNews.size();
	}

	@Override
	public NewsItemWithType getItem(int location) {
		return mNews == null ? null : mNews.get(location);
	}
	
	public NewsItem getNewsItem(int pos) {
		return getItem(pos).newsItem;
	}

	@Override
	public long getItemId(int position) {
		// A null entry yields id -1.
		return mNews != null && mNews.get(position) != null ? mNews.get(
				position).newsItem.getId() : -1;
	}

	/**
	 * ViewHolder for a news item row
	 * 
	 */
	public class ViewHolder {
		public TYPE type;
		public int position;
		public View layoutLarge, layoutSquared, layoutNo;
		public TextView titleLayoutLarge, authorLayoutLarge;
		public ImageView imageLayoutLarge;
		public TextView titleLayoutSquared, authorLayoutSquared;
		public ImageView imageLayoutSquared;
		public TextView titleLayoutNo, authorLayoutNo;
		public ImageView pictoPlay;

		/**
		 * Combines position and type, the fields equals compares; position 2 with SQUARE_IMAGE
		 * gives 31*(31*17+2)+1 = 16400.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 31 * result + position;
			result = 31 * result + type.ordinal();
			return result;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = true;
			if (this != o) {
				if (!(o instanceof ViewHolder))
					result = false;
				else {
					ViewHolder vh = (ViewHolder) o;
					if (position != vh.position)
						result = false;
					else if (type != vh.type)
						result = false;
				}
			}

			return result;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Every row inflates the same item_news layout with all three variants inside, so any
		// recycled view can serve any type; the holder cached in the tag saves the view lookups on
		// reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_news, parent, false);
			holder = new ViewHolder();

			holder.layoutLarge = convertView
					.findViewById(R.id.item_news_layout_large);
			holder.layoutSquared = convertView
					.findViewById(R.id.item_news_layout_squared);
			holder.layoutNo = convertView.findViewById(R.id.item_news_layout_no);

			holder.titleLayoutLarge = (TextView) convertView
					.findViewById(R.id.item_news_layout_large_title);
			holder.authorLayoutLarge = (TextView) convertView
					.findViewById(R.id.item_news_layout_large_authors);
			holder.imageLayoutLarge = (ImageView) convertView
					.findViewById(R.id.item_news_layout_large_image);

			holder.titleLayoutSquared = (TextView) convertView
					.findViewById(R.id.item_news_layout_squared_title);
			holder.authorLayoutSquared = (TextView) convertView
					.findViewById(R.id.item_news_layout_squared_authors);
			holder.imageLayoutSquared = (ImageView) convertView
					.findViewById(R.id.item_news_layout_squared_image);

			holder.titleLayoutNo = (TextView) convertView
					.findViewById(R.id.item_news_layout_no_title);
			holder.authorLayoutNo = (TextView) convertView
					.findViewById(R.id.item_news_layout_no_authors);

			holder.pictoPlay = (ImageView) convertView.findViewById(R.id.img_play);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		((CheckableRelativeLayout) convertView).setBlockRequestLayout(true);

		final NewsItemWithType item = getItem(position);
        final NewsItem ni = item.newsItem;

		final TYPE type = item.type;
		
		// Recycled holders carry the previous row's position, so it is overwritten on each bind.
		holder.position = position;

		if (type == TYPE.LARGE_IMAGE) {
			holder.layoutLarge.setVisibility(View.VISIBLE);
			holder.layoutSquared.setVisibility(View.INVISIBLE);
			holder.layoutNo.setVisibility(View.INVISIBLE);

			// A gray drawable replaces the previous row's picture until the download arrives; the
			// square variant is cleared to no drawable instead.
			int color = mContext.getResources().getColor(
					android.R.color.darker_gray);
			holder.imageLayoutLarge.setImageDrawable(new ColorDrawable(color));

			setLayout(ni, holder.titleLayoutLarge,
					holder.authorLayoutLarge, holder.imageLayoutLarge);
		} else if (type == TYPE.SQUARE_IMAGE) {
			holder.layoutLarge.setVisibility(View.INVISIBLE);
			holder.layoutSquared.setVisibility(View.VISIBLE);
			holder.layoutNo.setVisibility(View.INVISIBLE);

			holder.imageLayoutSquared.setImageDrawable(null);


            // The play icon is shown only for video items, and only when the layout has it.
            if(holder.pictoPlay != null) {				
                if(ni instanceof VideoNewsItem)
                    holder.pictoPlay.setVisibility(View.VISIBLE);
				else holder.pictoPlay.setVisibility(View.GONE);
            }
			
			setLayout(ni, holder.titleLayoutSquared,
					holder.authorLayoutSquared, holder.imageLayoutSquared);
		} else {
			holder.layoutLarge.setVisibility(View.INVISIBLE);
			holder.layoutSquared.setVisibility(View.INVISIBLE);
			holder.layoutNo.setVisibility(View.VISIBLE);

			// The no-image variant passes no ImageView, so setLayout skips all image work.
			setLayout(ni, holder.titleLayoutNo,
					holder.authorLayoutNo, null);
		}
		
		// mCallback is fixed at construction, so either each bind gives the row a fresh listener
		// with its current position or no row gets one.
		if (mCallback != null)
            convertView.setOnClickListener(new OnCustomClickListener(mCallback, position));

        ((CheckableRelativeLayout) convertView).setBlockRequestLayout(false);
        convertView.requestLayout();
        ((CheckableRelativeLayout) convertView).setBlockRequestLayout(true);

		return convertView;
	}

	public void setLayout(final NewsItem ni, TextView title, TextView author, final ImageView image) {


		// An empty title is written as an empty string, so a recycled row does not keep the
		// previous item's text.
		if (StringUtility.notEmpty(ni.getTitle()))
			title.setText(ni.getTitle());
		else
			title.setText("");

		setAuthor(ni, author);

		if (image != null) {
			// The default picture goes in first, so a row with no link or no URL still shows an
			// image.
			ToolBox.pickupDefaultImage(R.drawable.tweet_no_image, image);
			if (StringUtility.notEmpty(ni.getLink())) {
				
			    // The extracted URL is stored on the item, so later binds of the same item skip
			    // extraction.
			    if(StringUtility.isEmpty(ni.getImageUrl())) {
                    String url = UrlImageExtractor.getInstance()
                            .retrieveImageFor(ni);
					
                    ni.setImageUrl(url);
                }
				
				if (StringUtility.notEmpty(ni.getImageUrl())) {
					Log.i(TAG, "set image to: " + ni.getImageUrl() + " for " + ni.getId() + " - " + ni.getTitle());

					// The same listener is passed on a retry, so repeated failures walk the
					// article's images one by one until one loads, none is left, or the next URL
					// equals the failed one.
					ToolBox.downloadImage(ni.getImageUrl(), image, new HttpImageManager.OnLoadResponseListener() {

                        @Override
                        public void onLoadResponse(HttpImageManager.LoadRequest r, Bitmap data) {
                            Log.e(TAG, "[onLoadResponse] uri:" + r.getUri());
                        }

                        @Override
                        public void onLoadProgress(HttpImageManager.LoadRequest r, long totalContentSize, long loadedContentSize) {
                        }

                        // On failure, fall back to the article's next image if there is one
                        @Override
                        public void onLoadError(HttpImageManager.LoadRequest r, Throwable t) {
                            Log.e(TAG, "[onLoadError] uri:" + r.getUri() + " news instance of NewsItemAdapter:" + (ni instanceof NewsItemAdapter));
                            if(ni instanceof NewsItemAdapter) { 
                                Article art = ((NewsItemAdapter) ni).getArticle();
                                String nextImg = art.getNextImageUrl();
                                if(r.getUri().equals(nextImg)) {
                                    Log.e(TAG, "[onLoadError] problem next image url is the same, should not happen");
                                }
                                if(StringUtility.notEmpty(nextImg) && !r.getUri().equals(nextImg)) {
                                    ni.setImageUrl(nextImg);
                                    ToolBox.downloadImage(nextImg, image, this);
                                }
                            }

                        }
                        
                    });
                    
                }
			}
			
			// Video items are reset to the default and downloaded again from their current URL
			// without the error fallback, whether or not the link branch ran.
			if(ni instanceof VideoNewsItem) {
                ToolBox.pickupDefaultImage(R.drawable.tweet_no_image, image);
                ToolBox.downloadImage(ni.getImageUrl(), image);
			}
		}

	}

	/**
	 * A null view is ignored. An empty first contributor is replaced by default_contributor, and
	 * the leading icon marks tweets or observer items.
	 */
	public static void setAuthor(NewsItem ni, TextView author) {
		if (author != null) {
			Context ctx = author.getContext();
			String c = ni.getFirstContributor();
			if (StringUtility.isEmpty(c))
				c = ctx.getString(R.string.default_contributor);
			author.setText(c);
			author.setCompoundDrawablesWithIntrinsicBounds(
					contributorDrawableFor(ni), 0, 0, 0);

			// The padding_medium dimension sets the gap between the icon and the text.
			int padding = ctx.getResources().getDimensionPixelSize(
					R.dimen.padding_medium);
			author.setCompoundDrawablePadding(padding);
		}
	}

	private static int contributorDrawableFor(NewsItem ni) {
		return ni.isTweet() ? R.drawable.contrib_twitter
				: R.drawable.contrib_observers;
	}

	/**
	 * Matching is a case-insensitive substring test on the title, then on the description when
	 * present; "Paris" becomes "paris" and keeps an item titled "Floods near Paris". Null or empty
	 * input restores the full list.
	 */
	public void setSearchFilter(String search) {
		if (search == null || search.length() == 0)
			mNews = mAllNews;
		else {
			String s = search.toLowerCase();
			// A new list is built, so mAllNews is left as it was.
			mNews = new ArrayList<NewsAdapter.NewsItemWithType>();
			for (NewsItemWithType niwt : mAllNews) {
				if (niwt.newsItem.getTitle().toLowerCase().contains(s))
					mNews.add(niwt);
				else {
					String d = niwt.newsItem.getDescription();
					if (d != null && d.toLowerCase().contains(s))
						mNews.add(niwt);
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Returns a new list of all items in setData order, ignoring the search filter.
	 */
	public List<NewsItem> getAllNews() {
		List<NewsItem> res = new ArrayList<NewsItem>();

		for (NewsItemWithType niwt : mAllNews)
			res.add(niwt.newsItem);

		return res;

	}

}
