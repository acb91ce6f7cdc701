/*
 * Shows one NewsItem, re-read from NewsManager by id on every use. The views are filled once the
 * activity exists. Unless the item is an image or its page data is already held, the fragment then
 * listens to NewsManager and requests extraction, and each result for this id redraws the views on
 * the main thread.
 */
package com.norderio.observers.android.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.toolbox.ToolBox;
import com.android.utils.StringUtility;
import com.norderio.observers.R;
import com.norderio.observers.android.adapters.NewsAdapter;
import com.norderio.observers.android.listeners.INewsExtractionListener;
import com.norderio.observers.managers.FavoritesManager;
import com.norderio.observers.managers.NewsManager;
import com.norderio.observers.models.NewsItem;

/**
 * An article ("articleId" argument): title, contributor, image and description, extracted from
 * its page when the feed gave none (an image tweet, whose link is its photo, has none); a
 * favourite toggle; the link opens in the web view.
 */
public class ArticleFragment extends AbstractFragment implements INewsExtractionListener, View.OnClickListener {

	private long mArticleId;
	private TextView mTitle;
	private TextView mContributor;
	private ImageView mImage;
	private TextView mDescription;
	private CheckBox mFavorite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before any view work, because update and every click resolve the item through this
		// id.
		mArticleId = getArguments().getLong("articleId");
		View view = inflater.inflate(R.layout.fragment_article, container, false);
		mTitle = (TextView) view.findViewById(R.id.txt_title);
		mContributor = (TextView) view.findViewById(R.id.txt_contributor);
		mImage = (ImageView) view.findViewById(R.id.image);
		mDescription = (TextView) view.findViewById(R.id.txt_description);
		mFavorite = (CheckBox) view.findViewById(R.id.btn_favorite);
		mFavorite.setOnClickListener(this);
		view.findViewById(R.id.btn_link).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		update();
		// Image items have no page to extract, and items already extracted need no second request.
		if (!article().isImage() && !NewsManager.getInstance().gotNewsItemData(mArticleId)) {
			// The listener is added before extraction starts, so an early result is not missed.
			NewsManager.getInstance().addListener(this);
			NewsManager.getInstance().extractNewsInfo(article());
		}
	}

	@Override
	public void onDestroy() {
		NewsManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	private NewsItem article() {
		return NewsManager.getInstance().getNewsById(mArticleId);
	}

	@Override
	public void update() {
		NewsItem news = article();
		mTitle.setText(news.getTitle());
		NewsAdapter.setAuthor(news, mContributor);
		if (StringUtility.notEmpty(news.getImageUrl())) {
			ToolBox.downloadImage(news.getImageUrl(), mImage);
		} else {
			ToolBox.pickupDefaultImage(R.drawable.tweet_no_image, mImage);
		}
		// A null description shows as empty; otherwise its HTML is rendered as styled text.
		mDescription.setText(news.getDescription() == null ? "" : Html.fromHtml(news.getDescription()));
		mFavorite.setChecked(FavoritesManager.getInstance().isFavorite(news));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_favorite) {
			// The checkbox has already flipped itself on click, so it is reset from the manager to
			// match the stored state.
			FavoritesManager.getInstance().toggle(article());
			mFavorite.setChecked(FavoritesManager.getInstance().isFavorite(article()));
		} else if (article().hasLink()) {
			mListeningActivity.showWebView(article().getLink());
		}
	}

	@Override
	public void onNewsExtractionDone(final long id) {
		postUpdate(id);
	}

	@Override
	public void onNewsExtractionError(long id) {
		postUpdate(id);
	}

	private void postUpdate(long id) {
		// The manager reports every extraction, so results for other ids are dropped; with no
		// activity there is nothing to post to.
		if (id == mArticleId && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The fragment may be detached between posting and running, and its views must
					// not be touched then.
					if (isAdded()) {
						update();
					}
				}
			});
		}
	}
}
