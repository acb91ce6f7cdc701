/*
 * A list adapter that shows video news items as rows. setData sorts the incoming list, copies it
 * into the adapter's own list and records a row type for each position in typeMap. getItemViewType
 * and getViewTypeCount expose those types, so the list recycles a row only into another row of the
 * same layout. getView inflates the layout for the row's type once and caches its child views in a
 * ViewHolder stored as the row's tag. It then fills the title, author and image through setLayout
 * and, when a callback was given, attaches a click listener that carries the position.
 */
package com.norderio.observers.android.adapters;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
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
import com.android.utils.StringUtility;
import com.norderio.observers.R;
import com.norderio.observers.models.NewsItem;
import com.norderio.observers.models.VideoNewsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideosAdapter extends BaseAdapter {

	private static final String TAG = VideosAdapter.class.getSimpleName();

	/**
	 * Row layouts. Their ordinals are the view type ids returned by getItemViewType, so reordering
	 * the constants changes those ids.
	 */
	public enum TYPE {

		LARGE_IMAGE, SQUARE_IMAGE, NO_IMAGE;

		/**
		 * Maps an ordinal back to its constant and rejects anything outside 0 to values().length -
		 * 1; with three constants, 3 throws.
		 */
		public static TYPE fromOrd(int i) {
			if ((i < 0) || (i >= values().length)) {
				throw new IndexOutOfBoundsException("Invalid ordinal");
			}

			return values()[i];
		}

	}

	/**
	 * Cached child views of one inflated row, kept as the row's tag so a recycled row skips
	 * findViewById. SQUARE_IMAGE rows fill these same fields.
	 */
	public class ViewHolder {
		public TextView	titleLayoutLarge;
		public TextView	authorLayoutLarge;
		public ImageView	imageLayoutLarge;
		public int			position;
		public TYPE			type;

		@Override
		public int hashCode() {
			// Uses the same two fields that equals compares, so holders that are equal share a
			// hash; for example, position 2 with SQUARE_IMAGE gives (527 + 2) * 31 + 1 = 16400.
			return (527 + position) * 31 + type.ordinal();
		}

		@Override
		public boolean equals(Object o) {
			return this == o
							|| ((o instanceof ViewHolder) && position == ((ViewHolder) o).position && type == ((ViewHolder) o).type);
		}
	}

	private OnCustomClickListenerInterface	mCallback;

	private Context							mContext;

	private LayoutInflater					mInflater;

	private List<NewsItem>					mNews;

	/**
	 * Row type for each position. setData writes one entry per item, so it covers every position
	 * below getCount.
	 */
	public SparseArrayCompat<TYPE>			typeMap;

	public VideosAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mNews = new ArrayList<NewsItem>();
		mContext = context;
		typeMap = new SparseArrayCompat<VideosAdapter.TYPE>();
	}

	public VideosAdapter(Context context, OnCustomClickListenerInterface callback) {
		mInflater = LayoutInflater.from(context);
		mNews = new ArrayList<NewsItem>();
		mContext = context;
		mCallback = callback;
		typeMap = new SparseArrayCompat<VideosAdapter.TYPE>();
	}

	/**
	 * Sorts the caller's list in place by the items' natural order, then replaces every held item
	 * and type. A null list leaves the adapter empty. notifyDataSetChanged comes last so the list
	 * redraws only after both collections agree.
	 */
	public void setData(List<VideoNewsItem> news) {
		if (news != null) {
			Collections.sort(news);
		}
		mNews.clear();
		typeMap.clear();
		if (news != null) {
			for (int i = 0; i < news.size(); i++) {
				NewsItem item = news.get(i);
				mNews.add(item);
				// Every item currently gets the square layout.
				typeMap.put(i, TYPE.SQUARE_IMAGE);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's live list, so changes made through it bypass both typeMap and
	 * notifyDataSetChanged.
	 */
	public List<NewsItem> getData() {
		return mNews;
	}

	@Override
	public int getItemViewType(int position) {
		return typeMap.get(position).ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE.values().length;
	}

	@Override
	public int getCount() {
		return mNews.size();
	}

	@Override
	public NewsItem getItem(int location) {
		return mNews.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the item, not from its position.
		return mNews.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.e(TAG, "getView  : view type at position " + position + " = "
				+ TYPE.fromOrd(getItemViewType(position)));

		ViewHolder holder;

		// Without a recycled row, the layout for this position's type is inflated and its children
		// are cached. A recycled convertView only arrives with the same view type, so the holder
		// in its tag matches its layout.
		if (convertView == null) {

			holder = new ViewHolder();

			switch (TYPE.fromOrd(getItemViewType(position))) {

				case LARGE_IMAGE:
					convertView = mInflater.inflate(R.layout.item_video_news, parent, false);
					holder.titleLayoutLarge = (TextView) convertView
							.findViewById(R.id.item_news_layout_large_title);
					holder.authorLayoutLarge = (TextView) convertView
							.findViewById(R.id.item_news_layout_large_authors);
					holder.imageLayoutLarge = (ImageView) convertView
							.findViewById(R.id.item_news_layout_large_image);
					break;										

				case SQUARE_IMAGE:
					convertView = mInflater.inflate(R.layout.item_video_small, parent, false);
					holder.titleLayoutLarge = (TextView) convertView
							.findViewById(R.id.item_news_layout_squared_title);
					holder.authorLayoutLarge = (TextView) convertView
							.findViewById(R.id.item_news_layout_squared_authors);
					holder.imageLayoutLarge = (ImageView) convertView
							.findViewById(R.id.item_news_layout_squared_image);
					break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NewsItem news = mNews.get(position);
		// Rebound rows move between positions, so the holder's position is refreshed on every
		// bind.
		holder.position = position;
		setLayout(news, holder.titleLayoutLarge, holder.authorLayoutLarge, holder.imageLayoutLarge);

		if (mCallback != null) {
			// A new listener is made on each bind so that a click reports the current position,
			// not the one the row was first built for.
			convertView.setOnClickListener(new OnCustomClickListener(mCallback, position));
		}

		return convertView;
	}

	/**
	 * Blanks an empty title and sets the placeholder image before any download, so a recycled row
	 * never keeps the previous item's text or picture. The author text is handled by
	 * NewsAdapter.setAuthor.
	 */
	public void setLayout(NewsItem news, TextView title, TextView author, ImageView image) {
		if (StringUtility.notEmpty(news.getTitle())) {
			title.setText(news.getTitle());
		}else{
			title.setText("");			
		}

		NewsAdapter.setAuthor(news, author);

		ToolBox.pickupDefaultImage(R.drawable.tweet_no_image, image);

		if (image != null && StringUtility.notEmpty(news.getImageUrl())) {

			ToolBox.downloadImage( news.getImageUrl(), image);
		}
	}
}
