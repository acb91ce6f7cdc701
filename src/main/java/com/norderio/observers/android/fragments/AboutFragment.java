/*
 * Shows the about screen. It fills the build text by formatting the buildnumber string with the
 * build date and build number resources. It also makes the powered_by image open CYTAVEX_URL
 * through an ACTION_VIEW intent.
 */
package com.norderio.observers.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.toolbox.Log;
import com.norderio.observers.R;

public class AboutFragment extends AbstractFragment {

	private static final String	TAG				= AboutFragment.class.getSimpleName();

	private static final String	CYTAVEX_URL	= "http://www.studio.example";

	private ImageView			cytavexLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_about, container, false);

		cytavexLink = (ImageView) view.findViewById(R.id.powered_by);
		TextView buildInfos = (TextView) view.findViewById(R.id.buildnumber);
		// The build text view may be absent from the layout, in which case no formatting happens.
		if (buildInfos != null){
			String build = String.format(getString(R.string.buildnumber), getString(R.string.date_build), getString(R.string.buildnum));
			buildInfos.setText(build);
		}

		cytavexLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri;

				// A failure to parse the address or to start an activity, such as having no app
				// that handles ACTION_VIEW, is logged rather than crashing the screen.
				try {
					uri = Uri.parse(CYTAVEX_URL);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e(TAG, "Failed to parse link " + CYTAVEX_URL, e);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Nothing to refresh, because the content is fixed when the view is created.
	 */
	@Override
	public void update() {
		
	}
}
