/*
 * A reusable alert dialog with an optional title, an HTML description and up to two buttons. Each
 * setter stores its value and calls setData, which copies the values into the views once
 * onCreateView has inflated them, so setters work before or after the dialog is shown. Text fields
 * are saved in the Bundle. The listener objects go into a static map keyed by a random int, and
 * that key is stored in the Bundle and claimed in restoreState. Button clicks call the matching
 * listener and then dismiss or cancel, and cancel and dismiss are passed on to an optional
 * DismissDialogListener.
 */
package com.norderio.observers.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.toolbox.Log;
import com.android.toolbox.listeners.DismissDialogListener;
import com.android.utils.StringUtility;
import com.norderio.observers.R;
import com.norderio.observers.android.activities.BaseActivity;

import java.util.HashMap;
import java.util.Random;

public class DialogAlertFragment extends DialogFragment implements View.OnClickListener {

    private static final String KEY_LISTENERS = "listeners";
    private static final String KEY_CANCEL = "cancel";
    private static final String KEY_OK = "ok";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";

    private static final String TAG = DialogAlertFragment.class.getSimpleName();

    /**
     * which receives the clicked button's view id, R.id.btn_ok or R.id.btn_cancel.
     */
    public interface OnClickListener {

        public void onClick(DialogFragment fragment, int which);
    }

    public static DialogAlertFragment newInstance() {

        return new DialogAlertFragment();

    }

    private String mTitle = null;
    private String mDescription = null;
    private String mOkText = null;
    private String mCancelText = null;
    protected TextView mTitleView;
    protected TextView mDescriptionView;
    protected Button mOkButton;
    protected Button mCancelButton;
    protected OnClickListener mOkListener = null;
    protected OnClickListener mCancelListener = null;
    protected DismissDialogListener mDismissListener;
    protected BaseActivity mListeningActivity = null;

    protected View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate savedInstanceState:" + savedInstanceState);
        super.onCreate(savedInstanceState);
        setStyle(R.style.CustomDialogTheme, R.style.CustomDialogTheme);
        // Runs after super.onCreate so saved text and listeners are back before onCreateView calls
        // setData.
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.dialog_fragment_alert, container, false);

        mTitleView = (TextView) mView.findViewById(R.id.txt_title);
        mDescriptionView = (TextView) mView.findViewById(R.id.txt_description);
        mOkButton = (Button) mView.findViewById(R.id.btn_ok);
        mCancelButton = (Button) mView.findViewById(R.id.btn_cancel);
        setData();
        return mView;
    }

    /**
     * The host must be a BaseActivity, because onDismiss calls back into it; any other activity
     * fails here with a ClassCastException naming the requirement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListeningActivity = (BaseActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement or inherit "
                    + BaseActivity.class.getSimpleName());
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        setData();
    }

    public void setDescription(String message) {
        mDescription = message;
        setData();
    }

    public void setOkButton(String buttonText, OnClickListener onClickListener) {
        mOkText = buttonText;
        setOKClickListener(onClickListener);
        setData();
    }

    public void setOKClickListener(OnClickListener onClickListener) {
        mOkListener = onClickListener;
    }

    public OnClickListener getOKClickListener() {
        return mOkListener;
    }

    public void setCancelButton(String buttonText, OnClickListener onClickListener) {
        mCancelText = buttonText;
        setCancelClickListener(onClickListener);
        setData();
    }

    public void setCancelClickListener(OnClickListener onClickListener) {
        mCancelListener = onClickListener;
    }

    public OnClickListener getCancelClickListener() {
        return mCancelListener;
    }

    /**
     * Does nothing until the view is inflated. A null title or description leaves its view as the
     * layout sets it, while each button is hidden when its text is empty per
     * StringUtility.notEmpty and shown otherwise.
     */
    public void setData() {
        if (mView != null) {

            if (mTitle != null && mTitleView != null) {
                mTitleView.setText(mTitle);
                mTitleView.setVisibility(View.VISIBLE);
            }
            if (mDescription != null && mDescriptionView != null) {
                // The description is parsed as HTML, and LinkMovementMethod makes its links
                // clickable.
                mDescriptionView.setText(Html.fromHtml(mDescription));
                mDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                mDescriptionView.setVisibility(View.VISIBLE);
            }
            if (mOkButton != null) {
                if (StringUtility.notEmpty(mOkText)) {
                    mOkButton.setVisibility(View.VISIBLE);
                    mOkButton.setText(mOkText);
                } else {
                    mOkButton.setVisibility(View.GONE);
                }
                mOkButton.setOnClickListener(this);
            }
            if (mCancelButton != null) {
                if (StringUtility.notEmpty(mCancelText)) {
                    mCancelButton.setVisibility(View.VISIBLE);
                    mCancelButton.setText(mCancelText);
                } else {
                    mCancelButton.setVisibility(View.GONE);
                }
                mCancelButton.setOnClickListener(this);
            }

        }
    }

    /**
     * Static, so entries outlive the fragment instance across recreation; each value holds the OK
     * listener at index 0 and the cancel listener at index 1.
     */
    private static HashMap<Integer, Object[]> mSavedListeners = new HashMap<Integer, Object[]>();

    /**
     * This fragment's key in mSavedListeners, drawn at its first save: later saves replace its
     * entry, and onDestroy removes it unless the activity is being recreated.
     */
    private int mSavedListenersKey = 0;

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(KEY_TITLE);
            mDescription = savedInstanceState.getString(KEY_MESSAGE);
            mOkText = savedInstanceState.getString(KEY_OK);
            mCancelText = savedInstanceState.getString(KEY_CANCEL);
            // 0 means no key was saved. The entry is removed as it is read, so the new instance's
            // own key stays 0 until its next save draws a fresh one.
            int key = savedInstanceState.getInt(KEY_LISTENERS, 0);
            if (key != 0) {
                Object[] o = mSavedListeners.remove(key);
                if (o != null) {
                    mOkListener = (OnClickListener) o[0];
                    mCancelListener = (OnClickListener) o[1];
                }
            }
            Log.e(TAG, "restoreState mOkListener " + mOkListener + " mCancelListener"
                    + mCancelListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putString(KEY_TITLE, mTitle);
        outState.putString(KEY_MESSAGE, mDescription);
        outState.putString(KEY_OK, mOkText);
        outState.putString(KEY_CANCEL, mCancelText);
        if (mSavedListenersKey == 0) {
            // Drawn once per instance, with a time-based seed, and reused on every later save.
            Random r = new Random(System.currentTimeMillis());
            mSavedListenersKey = r.nextInt();
        }
        outState.putInt(KEY_LISTENERS, mSavedListenersKey);
        // Each save replaces the entry under the same key with the current listeners.
        mSavedListeners.put(mSavedListenersKey, new Object[] {
                mOkListener, mCancelListener
        });
        Log.e(TAG, "onSaveInstanceState " + mSavedListeners);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_ok:
                // The OK listener runs before dismiss(), so it still sees the fragment attached.
                if (mOkListener != null) {
                    mOkListener.onClick(this, v.getId());
                }
                dismiss();
                break;
            case R.id.btn_cancel:
                if (mCancelListener != null) {
                    mCancelListener.onClick(this, v.getId());
                }
                // Dialog.cancel() triggers onCancel and then the dismissal, so the
                // DismissDialogListener hears both onDialogCancelled and onDialogDismiss.
                getDialog().cancel();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mDismissListener != null) {
            mDismissListener.onDialogCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.e(TAG, "onDismiss activity:" + getActivity() + " view:" + getView());
        // The soft keyboard is hidden only while the fragment still has an activity and a view.
        if (getActivity() != null && getView() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        if (mDismissListener != null) {
            mDismissListener.onDialogDismiss();
        }

        // Also closes any dialog the host shows under the progress tag.
        mListeningActivity.dismissDialogIfPossiblebyTag(BaseActivity.TAG_PROGRESS);

        super.onDismiss(dialog);
    }

    public void setDissmissListener(DismissDialogListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a configuration change the entry is kept for the recreated fragment's
        // restoreState. Otherwise it is removed so the static map stops holding the listeners.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            mSavedListeners.remove(mSavedListenersKey);
        }
    }

}
