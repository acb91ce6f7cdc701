/*
 * Fragment whose view is a WebView made in code; it loads the EXTRA_URL argument once.
 */
package com.norderio.observers.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "EXTRA_URL" argument.
 */
public class WebviewFragment extends AbstractFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// With a WebViewClient set, links followed in the page load inside this view instead of
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("EXTRA_URL"));
		return webView;
	}

	@Override
	public void update() {
	}
}
