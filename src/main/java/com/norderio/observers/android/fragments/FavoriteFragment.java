/*
 * Lists the favourites from FavoritesManager in a NewsAdapter and opens the tapped item through
 * the hosting activity. The list is reloaded on every resume, so favourites changed elsewhere show
 * on return.
 */
package com.norderio.observers.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norderio.observers.android.adapters.NewsAdapter;
import com.norderio.observers.managers.FavoritesManager;

/**
 * The stored favourites; a tap opens the article.
 */
public class FavoriteFragment extends AbstractFragment {

	private NewsAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No layout is inflated; the ListView itself is the fragment's view.
		ListView listView = new ListView(getActivity());
		mAdapter = new NewsAdapter(getActivity());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position picks the adapter's item, and the activity opens the article by
				// that item's id.
				mListeningActivity.showNews(mAdapter.getNewsItem(position).getId());
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
	}

	@Override
	public void update() {
		mAdapter.setData(FavoritesManager.getInstance().getAll());
	}
}
