/*
 * Profile screen driven by the TwitterManager singleton. It listens only while resumed, and every
 * refresh reads the sign-in state and the cached user from the manager. A successful sign-in
 * triggers a user-info request. That answer, a sign-out or a sign-in error redraws the screen on
 * the main thread, and an error also opens a dialog. Tweet and timeline callbacks are ignored.
 */
package com.norderio.observers.android.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.toolbox.social.twitter.TwitterManager;
import com.android.toolbox.social.twitter.TwitterUser;
import com.norderio.observers.R;
import com.norderio.observers.preferences.France24Preferences;

import java.util.List;

import twitter4j.Status;

/**
 * Signed out: a sign-in button. Signed in: the user's name, picture and contributions, and a
 * sign-out button. A failed sign-in is told in a dialog.
 */
public class ProfileFragment extends AbstractFragment implements View.OnClickListener, TwitterManager.ITwitterListener {

	private TextView mName;
	private ImageView mPicture;
	private TextView mContributions;
	private View mSignIn;
	private View mSignOut;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		mName = (TextView) view.findViewById(R.id.txt_name);
		mPicture = (ImageView) view.findViewById(R.id.image);
		mContributions = (TextView) view.findViewById(R.id.txt_contributions);
		mSignIn = view.findViewById(R.id.btn_sign_in);
		mSignOut = view.findViewById(R.id.btn_sign_out);
		mSignIn.setOnClickListener(this);
		mSignOut.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		TwitterManager.getInstance().addListener(this);
		// A signed-in session with no cached user fetches it; the answer arrives through
		// OnTwitterUserInfoReceived.
		if (TwitterManager.getInstance().isLoggedIn() && TwitterManager.getInstance().getUser() == null) {
			TwitterManager.getInstance().getUserInfo();
		}
		// Drawn at once from the current state, because the listener was off while paused.
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
		TwitterManager.getInstance().removeListener(this);
	}

	@Override
	public void update() {
		TwitterUser user = TwitterManager.getInstance().getUser();
		boolean signedIn = TwitterManager.getInstance().isLoggedIn();
		// Exactly one of the two buttons is visible.
		mSignIn.setVisibility(signedIn ? View.GONE : View.VISIBLE);
		mSignOut.setVisibility(signedIn ? View.VISIBLE : View.GONE);
		// Without a user, the name, picture and count are cleared, even while signed in.
		mName.setText(user == null ? "" : user.getName());
		mPicture.setImageBitmap(user == null ? null : user.getPic());
		mContributions.setText(user == null ? ""
				: getString(R.string.contributions, France24Preferences.getContributionsCount(getActivity())));
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons register this handler, so any click other than sign-in means
		// sign-out.
		if (v == mSignIn) {
			TwitterManager.getInstance().login();
		} else {
			TwitterManager.getInstance().logout();
		}
	}

	/** Refreshes the view on the main thread, and shows an error when one is given. */
	private void postUpdate(final String error) {
		// The work runs on the main thread; with no activity attached it is dropped, and isAdded
		// guards against detachment before it runs.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						update();
						// A null error means no dialog; an empty string still opens one, with the
						// generic message.
						if (error != null) {
							showErrorDialog(error);
						}
					}
				}
			});
		}
	}

	/** An empty error falls back to the generic message, as on the Contribute tab. */
	private void showErrorDialog(String error) {
		new AlertDialog.Builder(getActivity())
				.setMessage(TextUtils.isEmpty(error) ? getString(R.string.login_error) : error)
				.setPositiveButton(R.string.ok_txt, null).show();
	}

	@Override
	public void OnTwitterLoggedIn() {
		// The screen is redrawn when the user info arrives, not here.
		TwitterManager.getInstance().getUserInfo();
	}

	@Override
	public void OnTwitterLoggedOut() {
		postUpdate(null);
	}

	@Override
	public void OnTwitterUserInfoReceived() {
		postUpdate(null);
	}

	@Override
	public void OnTwitterLogginError(String details) {
		// A null detail becomes an empty string, so the dialog still opens with the generic text.
		postUpdate(details == null ? "" : details);
	}

	@Override
	public void OnTwitterTweetSent() {
	}

	@Override
	public void OnTwitterTweetError(String details) {
	}

	@Override
	public void OnTwitterUserTimelineReceived(List<Status> status) {
	}

	@Override
	public void OnTwitterUserTimelineError(String details) {
	}
}
