/*
 * Lets the user write a short post, optionally attach a photo, and send it through the shared
 * TwitterManager, with a progress view and result dialogs. onCreateView wires the views, and a
 * text watcher keeps the send button's enabled state in step with the text and the chosen image. A
 * picked photo comes back through onImageLoaded, and a background task writes a compressed JPEG
 * copy whose path becomes imageUri. tweet() registers this fragment as a listener and sets
 * pendingSend. The manager's callbacks clear pendingSend, post update() to the Handler and show a
 * success or error dialog, while update() drops the listener whenever no send is pending.
 */
package com.norderio.observers.android.fragments;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.toolbox.Log;
import com.android.toolbox.social.twitter.TwitterManager;
import com.android.utils.KeyboardUtils;
import com.android.utils.PhotoUtils;
import com.norderio.observers.France24;
import com.norderio.observers.R;
import com.norderio.observers.android.activities.MainActivity;
import com.norderio.observers.preferences.France24Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class ContributeFragment extends AbstractFragment implements View.OnClickListener, TwitterManager.ITwitterListener, MainActivity.OnImageLoadedListener {

    private static final String TAG = ContributeFragment.class.getSimpleName();

    private static final boolean HAS_PHOTO = true;

    /**
     * Photo to attach; null means a text-only send. onImageLoaded sets it to the picked image,
     * then replaces it with the path of the compressed copy, and tweet() opens imageUri.getPath()
     * as a file.
     */
    private Uri imageUri;

    private TwitterManager mTwitterManager;

    private Handler mHandler;

    private ImageView photoView;
    private ImageView mProfileImage;
    protected EditText editText;
    protected Button buttonPhoto;
    private Button buttonTweet;

    private View progressView;

    /**
     * True from the hand-off to TwitterManager until a result callback clears it. While true,
     * clicks are ignored and update() keeps the listener and progress view, and callbacks arriving
     * while it is false do nothing.
     */
    protected boolean pendingSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        // The same manager instance supplies the logged-in user for the profile picture and
        // receives this fragment as a listener.
        mTwitterManager = TwitterManager.getInstance();
        // Created on the thread running onCreate, so runnables posted to it from manager callbacks
        // run on that thread.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_contribute, container, false);

        mProfileImage = (ImageView) view.findViewById(R.id.image);
        editText = (EditText) view.findViewById(R.id.edit_text);

        photoView = (ImageView) view.findViewById(R.id.photo_view);
        photoView.setVisibility(View.GONE);

        progressView = view.findViewById(R.id.progress_container);

        buttonPhoto = (Button) view.findViewById(R.id.btn_photo);
        buttonTweet = (Button) view.findViewById(R.id.btn_tweet);

        buttonPhoto.setOnClickListener(this);
        buttonTweet.setOnClickListener(this);


        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshTweetButton();
            }
        });

        // Must come after the views above are found, since it fills editText with the default text
        // and refreshTweetButton reads both editText and buttonTweet.
        resetTweet(true);

        // Posted so the keyboard request runs on the Handler after onCreateView has returned the
        // view.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                KeyboardUtils.showKeyboard(editText);
            }
        }, 50);

        setTweeting( false );

        update();

        return view;
    }

    protected void refreshTweetButton(){

        if( editText != null || buttonTweet != null ){

            boolean enabled = false;

            // Every "#obs" is removed before trimming, so the default "#obs " alone gives length 0
            // and the button stays disabled unless a photo is set, while "#obs hi" leaves "hi" and
            // enables it.
            if( editText.getText().toString().replace("#obs", "").trim().length() > 0 ){

                enabled = true;
            }

            buttonTweet.setEnabled( enabled || imageUri!=null );
        }
    }

    protected void resetTweet( boolean showKeyboard ){

        imageUri = null;
        // Cleared so that any result callback for an earlier send is ignored after the reset.
        pendingSend = false;

        if( photoView != null ){

            photoView.setImageDrawable( null );
            photoView.setVisibility( View.GONE );
        }

        refreshTweetButton();

        if( editText != null ){

            // setText and append each fire afterTextChanged, so the button state is recomputed
            // from the new default text after the refresh above.
            editText.setText("");
            editText.append( getDefaultText() );

            if( showKeyboard ){

                KeyboardUtils.showKeyboard(editText);
            }
        }
    }

    protected String getDefaultText(){

        return "#obs ";
    }

    @Override
    public void onClick(View v) {

        // While a send is pending, both buttons do nothing, so the text and photo can't change
        // mid-send and no second send starts.
        if( !pendingSend ){

            switch (v.getId()) {

                case R.id.btn_photo:

                    Log.i(TAG, "Pick photo...");
                    pickPhoto();
                    break;

                case R.id.btn_tweet:

                    tweet();

                    Log.i(TAG, "Should tweet...");

                    break;
            }
        }
    }

    private void pickPhoto(){

        // INVISIBLE keeps the preview's space in the layout until onImageLoaded fills it or its
        // task hides it with GONE.
        photoView.setVisibility( View.INVISIBLE );
        photoView.setImageDrawable( null );

        // The host activity runs the image picker and reports the chosen Uri back through
        // onImageLoaded on this fragment.
        mListeningActivity.openImageIntent( this );
    }

    public void setTweeting( boolean isTweeting ){

        if( progressView != null ) progressView.setVisibility( isTweeting ? View.VISIBLE : View.GONE );
        // editText is used without a null check, so this must be called only after onCreateView.
        editText.setEnabled( !isTweeting );
    }

    protected void tweet(){

        setTweeting( true );

        mTwitterManager.addListener( this );

        // pendingSend is set before the send is handed over, since its callback may come at once
        // from another thread.
        if( imageUri == null ){

            pendingSend = true;

            mTwitterManager.sendTweetAsync( getTweetText() );
        }
        else{

            // Upload name is the app name plus the current Date's toString text.
            String fileNameToSend = mListeningActivity.getString(R.string.app_name) + " " + (new Date());
            File f = new File(imageUri.getPath());

            try{

                // The stream is opened before pendingSend is set, so a missing file leaves
                // pendingSend false and the catch block can undo the listener, the photo and the
                // progress view.
                FileInputStream media = new FileInputStream(f);

                pendingSend = true;

                mTwitterManager.sendTweetWithMediaAsync( getTweetText(), fileNameToSend, media);

            }catch (FileNotFoundException e) {

                e.printStackTrace();

                imageUri = null;

                photoView.setImageDrawable( null );
                photoView.setVisibility( View.GONE );
                mTwitterManager.removeListener(this);

                setTweeting( false );
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears pendingSend, so a callback arriving after destruction takes none of the send
        // branches.
        resetTweet( false);
    }

    protected String getTweetText(){

        // Sends the full field text, including the default tag.
        return editText.getText().toString();
    }

    /**
     * Emit an Update
     */
    @Override
    public void onResume() {

        update();

        KeyboardUtils.showKeyboard(editText);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        KeyboardUtils.hideKeyboard(editText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Refreshes the profile image and the tweeting state on screen
     */
    @Override
    public void update() {

        if( !pendingSend ){

            mTwitterManager.removeListener(this);
        }

        if (mTwitterManager.getUser() != null) {

            mProfileImage.setImageBitmap(mTwitterManager.getUser().getPic());
        }
        else {
            mProfileImage.setImageDrawable(null);
        }

        if( !pendingSend ){

            setTweeting( false );
        }
    }

    @Override
    public void onDestroyView() {
        KeyboardUtils.hideKeyboard(editText);
        super.onDestroyView();
    }

    @Override
    public void OnTwitterLoggedIn() {
        postUpdate();
    }

    private void postUpdate() {
        // Manager callbacks may arrive on another thread, so the view work in update() is moved to
        // mHandler.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                update();
            }
        });
    }

    @Override
    public void OnTwitterLoggedOut() {

        // Logging out during a send ends it with no dialog; clearing the flag first lets the
        // posted update() remove the listener and hide the progress view.
        if( pendingSend ){

            pendingSend = false;
            postUpdate();
        }
    }

    @Override
    public void OnTwitterUserInfoReceived() {
        postUpdate();
    }

    @Override
    public void OnTwitterTweetSent() {

        if( pendingSend ){

            pendingSend = false;

            // Posted before the dialog runnable, so the Handler runs update() first and then shows
            // the dialog and resets the form.
            postUpdate();

            // Bumps the stored count of successful contributions.
            France24Preferences.increaseContributionsCount(mListeningActivity);

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder( mListeningActivity );
                    builder.setMessage( R.string.tweet_success );
                    builder.setPositiveButton( R.string.ok_txt, null );
                    builder.show();

                    resetTweet( true );
                }
            });
        }
    }

    /**
     * Gives subclasses the Handler that all callback work is posted to.
     */
    protected Handler getHandler(){

        return mHandler;
    }

    @Override
    public void OnTwitterTweetError( final String error ) {

        if( pendingSend ){

            pendingSend = false;

            // The error dialog runnable is queued ahead of update(), and both run on the Handler
            // in that order.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    showErrorDialog( error );
                }
            });

            postUpdate();
        }
    }

    @Override
    public void OnTwitterLogginError( final String details ) {

        if( pendingSend ){

            pendingSend = false;

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    showErrorDialog( details );
                }
            });

            postUpdate();
        }
    }

    protected void showErrorDialog( String error ){

        AlertDialog.Builder builder = new AlertDialog.Builder( mListeningActivity );

        // TextUtils.isEmpty is true for null as well as "", so either case falls back to the
        // generic error text.
        if( TextUtils.isEmpty( error ) ){

            builder.setMessage( R.string.tweet_error );
        }
        else{

            builder.setMessage( error );
        }

        builder.setPositiveButton( R.string.ok_txt, null );
        builder.show();
    }

    @Override
    public void OnTwitterUserTimelineReceived(List<twitter4j.Status> status) {
        
    }

    @Override
    public void OnTwitterUserTimelineError(String error) {
        
    }

    @Override
    public void onImageLoaded( Uri uri ) {

        Log.i(TAG, "onImageLoaded: " + uri);

        // Set at once to the picked Uri, then replaced in onPostExecute by the compressed copy or
        // cleared on failure.
        this.imageUri = uri;
        photoView.setVisibility( View.INVISIBLE );
        photoView.setImageDrawable( null );

        new AsyncTask<Uri, Void, Bitmap>(){

            /**
             * The compressed copy, written in full before onPostExecute hands it to imageUri.
             */
            private File file;

            protected Bitmap doInBackground(Uri... params) {

                try {

                    // A null bitmap skips the file write and is returned, which onPostExecute
                    // treats as no photo.
                    Bitmap b = PhotoUtils.decodeSmall(mListeningActivity, params[0]);

                    if( b != null ){

                        File base = new File(France24.BASEDIR);
                        base.mkdirs();

                        // Named from the current millisecond time, e.g. twitter_obs_<millis>.jpg,
                        // and written as JPEG at quality 70.
                        String fname = "twitter_obs_" + (new Date()).getTime() + ".jpg";
                        file = new File(base, fname);

                        FileOutputStream out = new FileOutputStream(file);
                        b.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.close();
                    }

                    return b;
                }
                catch(Exception e) {

                    e.printStackTrace();

                    // Any failure, including one during the write, returns null so the preview is
                    // hidden and imageUri cleared.
                    return null;
                }
            }

            protected void onPostExecute(Bitmap result) {

                if( result != null ){

                    // file is set here because a non-null result means the write above completed;
                    // Uri.parse of a plain path lets tweet() read it back through getPath().
                    imageUri = Uri.parse(file.getPath());
                    photoView.setVisibility( View.VISIBLE );
                    photoView.setImageBitmap( result );
                }
                else{

                    photoView.setVisibility( View.GONE );
                    photoView.setImageDrawable( null );
                    imageUri = null;
                }

                // Re-evaluated because imageUri has just been set or cleared.
                refreshTweetButton();
            };
        }.execute( imageUri );
    }
}
