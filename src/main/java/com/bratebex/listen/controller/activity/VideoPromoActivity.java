/*
 * Shows a portrait overlay that promotes a live video event: a hero image, title, description and
 * a button tinted with the item's highlight colour. Tapping the button parses the item's button
 * URL into a deep link, gives it to the main activity and broadcasts the clear-activity-stack
 * action. The receiver for that action is registered in onCreate only when the framework is
 * initialised, and onDestroy unregisters it inside a catch. The back key and the back button both
 * hide the root view and finish without an exit animation.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.video.VideoEventItem;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class VideoPromoActivity extends ListenOverlayActivity {

    private static final String TAG = VideoPromoActivity.class.getSimpleName();

    private VideoEventItem videoEventItem;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_promo);

        // When app is missing or not initialised, the inflated layout stays unfilled and no
        // receiver is registered.
        if (app != null && app.frameworkInitialised) {

            // Any exception from the orientation request is ignored, so the overlay still opens in
            // whatever orientation is current.
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
            }

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // If the extra is absent, the views keep their layout defaults and no click listener
            // is set, but the receiver below is still registered.
            videoEventItem = (VideoEventItem) bundle.getSerializable("videoEventItem");
            if (videoEventItem != null) {
                Log.d(TAG, "videoEventItem: " + videoEventItem.toString());

                ImageView imgEventPromo = findViewById(R.id.imgEventPromo);
                GlideApp.with(app)
                        .load(videoEventItem.livePopupImageHero)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imgEventPromo);

                TextView txtTitle = findViewById(R.id.txtEventPromoTitle);
                txtTitle.setText(videoEventItem.livePopupTitle);

                TextView txtDescription = findViewById(R.id.txtEventPromoDescription);
                txtDescription.setText(videoEventItem.livePopupDescription);

                CardView carButton = findViewById(R.id.carButton);

                FrameLayout lytButton = findViewById(R.id.lytButton);

                TextView txtButton = findViewById(R.id.txtButton);
                txtButton.setText(videoEventItem.livePopupButtonText);
                // The tag carries the item to onLinkListener, which reads it back from the clicked
                // view.
                lytButton.setTag(videoEventItem);
                lytButton.setOnClickListener(onLinkListener);

                carButton.setCardBackgroundColor(videoEventItem.getHighlightColor());

            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            // Registered only on this branch. onDestroy catches the IllegalArgumentException
            // Android throws when unregistering a receiver that was never registered.
            registerReceiver(clearActivityStackReceiver, filter);
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        try {
            unregisterReceiver(clearActivityStackReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // The root view is hidden before finishing, and overridePendingTransition(0, 0)
                // removes the exit animation, so the overlay vanishes at once.
                View lytRoot = findViewById(R.id.root);
                lytRoot.setVisibility(View.GONE);

                finish();
                overridePendingTransition(0, 0);
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the overlay the same way the back key does.
     */
    public void onBackButtonListener(View view) {
        Log.d(TAG, "onBackButtonListener()");

        View lytRoot = findViewById(R.id.root);
        lytRoot.setVisibility(View.GONE);

        finish();
        overridePendingTransition(0, 0);
    }

    public View.OnClickListener onLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "onLinkListener()");

            VideoEventItem videoEventItem = (VideoEventItem) view.getTag();

            DeepLinkManager dlm = DeepLinkManager.getInstance();

            Uri uri = Uri.parse(videoEventItem.livePopupButtonUrl);
            // setLink must run before getDeepLink, so the link read back below is taken after this
            // URI has been set.
            dlm.setLink(uri);

            Log.d(TAG, "livePopupButtonUrl: " + videoEventItem.livePopupButtonUrl);

            DeepLink link = DeepLinkManager.getInstance().getDeepLink();

            link.setFromBlocksFeed(true);
            // Marks the link as coming from the blocks feed, then hands it to the running
            // MainActivity instance.
            MainActivity.getMainActivityInstance().handleDeepLink(link);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            // Sends the same action this activity registered for in onCreate.
            sendBroadcast(broadcastIntent);
        }
    };
}
