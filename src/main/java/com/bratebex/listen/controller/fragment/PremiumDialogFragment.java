/*
 * Shows a premium-subscription bottom sheet and drives purchase, restore and login through
 * RevenueCatManager callbacks. A subclass inflates the layout into rootView and sets app, then
 * calls setGenericInfo for the texts and buttons and setCarousel for the scrolling item preview.
 * The subscribe and restore buttons either buy straight away or open LoginActivity with request
 * code 1234, and onActivityResult resumes the flow from there. A finished purchase or restore
 * starts the premium status feed with this fragment, and update reacts to that feed's notification
 * by restarting or initialising the stream and dismissing.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.BrowserActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.PremiumCarouselAdapter;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.PremiumStatusItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.SerendipityManager;
import com.bratebex.listen.utils.blur.BlurTransformation;
import com.bratebex.listen.view.CenterZoomLayoutManager;
import com.bratebex.listen.view.ExpandedBottomSheetDialogFragment;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract base: it never inflates a view or assigns app itself, so both must be set by the
 * subclass before any helper here runs.
 */
public abstract class PremiumDialogFragment extends ExpandedBottomSheetDialogFragment implements RevenueCatManager.RevenueCatListener, Observer {

    private static final String TAG = PremiumDialogFragment.class.getSimpleName();

    /**
     * Inflated by the subclass in onCreateView; every helper finds its views through it, so it
     * must be non-null before setGenericInfo or setCarousel.
     */
    protected View rootView;

    protected ListenMainApplication app = null;

    /**
     * Filled in by displayLinks; LinkClick compares a clicked URL against termsUrl to choose the
     * browser title.
     */
    protected String termsUrl   = null;
    protected String privacyUrl = null;

    //--------------------------------------------------------------------------------
    // LIFECYCLE
    //--------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here in onCreate, before the dialog is built, for the custom
        // bottom-sheet theme to apply.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        AnalyticsManager.getInstance().sendEvent("premium_prompt", "view", null, 1L);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the sheet restarts the app's shows feed and logs a "closed" event, pairing with
        // the "view" event sent in onCreate.
        app.startAppShowsFeed(app);
        AnalyticsManager.getInstance().sendEvent("premium_prompt", "closed", null, 1L);
    }

    @Override
    public void onInitComplete(boolean success, boolean cached) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult()");
        // 1234 is the request code both click listeners use to start LoginActivity. A user who
        // comes back premium gets the restore-completed toast and the sheet closes. One who comes
        // back logged in but not premium goes straight on to purchase. Anyone else gets the
        // cancelled toast.
        if (requestCode == 1234) {
            Log.d(TAG, "requestCode == MainActivity.LOGIN_ACTIVITY_ID");
            Log.d(TAG, "isUserPremium(): " + app.isUserPremium());
            if (app.isUserPremium()) {
                Toast.makeText(getContext(), app.getLanguageString("rc_restore_completed"), Toast.LENGTH_LONG).show();
                dismiss();
            } else {
                if (app.isUserLoggedIn()) {
                    subscribe();
                } else {
                    Toast.makeText(getContext(), app.getLanguageString("rc_purchase_cancelled"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    // BILLING
    //--------------------------------------------------------------------------------
    
    @Override
    public void onSubscriptions(List<SkuDetails> skuDetails) {
    }

    @Override
    public void onSubscriptionsError(PurchasesError error) {
    }

    @Override
    public void onOfferings(Offerings offerings) {
    }

    @Override
    public void onOfferingsError(PurchasesError error) {
        Toast.makeText(getContext(), RevenueCatManager.getInstance().getErrorText(error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLogin(PurchaserInfo purchaserInfo) {

    }

    //----------------------------------------------------------------------------------------------
    // buttons
    //----------------------------------------------------------------------------------------------

    private View.OnClickListener onSubscribeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The analytics label records which offer the button showed at click time, "Trial" or
            // "Payment", using the same test as the button title.
            AnalyticsManager.getInstance().sendEvent("premium_prompt", "button", isTrialAvailable() ? "Trial" : "Payment", 1L);
            if (app.isUserLoggedIn()) {
                subscribe();
            } else {
                // A purchase needs a logged-in user, so a logged-out user is sent to login first
                // and onActivityResult continues the purchase afterwards.
                Intent newActivity = new Intent(getLifecycleActivity(), LoginActivity.class);
                newActivity.putExtra("fromSettings", true);
                newActivity.putExtra("showPremiumFlow", true);
                startActivityForResult(newActivity, 1234);
            }

        }
    };

    private View.OnClickListener onRestoreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restore does not call RevenueCat directly. It opens the same login flow, and
            // onActivityResult checks isUserPremium on return.
            Intent newActivity = new Intent(getLifecycleActivity(), LoginActivity.class);
            newActivity.putExtra("fromSettings", true);
            newActivity.putExtra("showPremiumFlow", true);
            startActivityForResult(newActivity, 1234);
        }
    };

    private View.OnClickListener onDismissButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private void subscribe() {
        // Buys whatever package RevenueCatManager reports as premium. The outcome arrives
        // asynchronously through onPurchase or onPurchaseError.
        RevenueCatManager.getInstance().makePurchase(getLifecycleActivity(), RevenueCatManager.getInstance().getPremiumPackage());
    }

    @Override
    public void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo) {
        Toast.makeText(getContext(), app.getLanguageString("rc_purchase_completed"), Toast.LENGTH_LONG).show();
        // Passing this lets update receive the premium status feed's notification, which then
        // refreshes the stream and dismisses the sheet.
        app.initFeed.startPremiumStatusFeed(this);
    }

    @Override
    public void onPurchaseError(PurchasesError error, boolean userCancelled) {
        // A cancelled purchase is not an error and gets its own message. Otherwise the
        // "#ERROR_CODE#" placeholder in the localized text is replaced with the error code's enum
        // name, or with "???" when no error object came back.
        if (userCancelled) {
            Toast.makeText(getContext(), app.getLanguageString("rc_purchase_cancelled"), Toast.LENGTH_LONG).show();
        } else {
            String msg = app.getLanguageString("rc_purchase_error");
            if (error != null)
                msg = msg.replace("#ERROR_CODE#", error.getCode().name());
            else
                msg = msg.replace("#ERROR_CODE#", "???");
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRestore(PurchaserInfo purchaserInfo) {
        // Success is decided by RevenueCatManager.isSubscribed(), not by the purchaserInfo
        // argument. Without an active subscription the error text gets the fixed code
        // NO_VALID_SUBSCRIPTION.
        if (RevenueCatManager.getInstance().isSubscribed()) {
            Toast.makeText(getContext(), app.getLanguageString("rc_restore_completed"), Toast.LENGTH_LONG).show();
            app.initFeed.startPremiumStatusFeed(this);
        } else {
            String msg = app.getLanguageString("rc_restore_error");
            msg = msg.replace("#ERROR_CODE#", "NO_VALID_SUBSCRIPTION");
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRestoreError(PurchasesError error) {
        String msg = app.getLanguageString("rc_restore_error");
        msg = msg.replace("#ERROR_CODE#", error.getCode().name());
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    //----------------------------------------------------------------------------------------------
    // HELPERS
    //----------------------------------------------------------------------------------------------

    protected void setGenericInfo(int textColor) {
        // When no premium info item is loaded, every text fill below is skipped and the views keep
        // their layout defaults, but the button listeners at the end are still attached.
        PremiumInfoItem premiumInfoItem = app.premiumInfoFeed.getPremiumInfoItem();
        if (premiumInfoItem != null) {

            TextView txtPremiumHeader = (TextView) rootView.findViewById(R.id.txtPremiumHeader);
            txtPremiumHeader.setText(Html.fromHtml(premiumInfoItem.premiumHeaderGeneric));
            // Copies rootView's content description as it stands at this moment, so whatever the
            // subclass sets on rootView later is not picked up here.
            txtPremiumHeader.setContentDescription(rootView.getContentDescription());

            // Each of the five benefit rows is hidden entirely when its text is null or empty, so
            // the sheet shows only as many rows as the feed supplies.
            if (premiumInfoItem.premiumBenefit1 == null || premiumInfoItem.premiumBenefit1.isEmpty()) rootView.findViewById(R.id.lytPremiumBenefit1).setVisibility(View.GONE);
            else ((TextView) rootView.findViewById(R.id.txtPremiumBenefit1)).setText(Html.fromHtml(premiumInfoItem.premiumBenefit1));

            if (premiumInfoItem.premiumBenefit2 == null || premiumInfoItem.premiumBenefit2.isEmpty()) rootView.findViewById(R.id.lytPremiumBenefit2).setVisibility(View.GONE);
            else ((TextView) rootView.findViewById(R.id.txtPremiumBenefit2)).setText(Html.fromHtml(premiumInfoItem.premiumBenefit2));

            if (premiumInfoItem.premiumBenefit3 == null || premiumInfoItem.premiumBenefit3.isEmpty()) rootView.findViewById(R.id.lytPremiumBenefit3).setVisibility(View.GONE);
            else ((TextView) rootView.findViewById(R.id.txtPremiumBenefit3)).setText(Html.fromHtml(premiumInfoItem.premiumBenefit3));

            if (premiumInfoItem.premiumBenefit4 == null || premiumInfoItem.premiumBenefit4.isEmpty()) rootView.findViewById(R.id.lytPremiumBenefit4).setVisibility(View.GONE);
            else ((TextView) rootView.findViewById(R.id.txtPremiumBenefit4)).setText(Html.fromHtml(premiumInfoItem.premiumBenefit4));

            if (premiumInfoItem.premiumBenefit5 == null || premiumInfoItem.premiumBenefit5.isEmpty()) rootView.findViewById(R.id.lytPremiumBenefit5).setVisibility(View.GONE);
            else ((TextView) rootView.findViewById(R.id.txtPremiumBenefit5)).setText(Html.fromHtml(premiumInfoItem.premiumBenefit5));

            ((TextView) rootView.findViewById(R.id.txtPremiumFooter)).setText(Html.fromHtml(premiumInfoItem.premiumFooter));

            TextView txtPremiumButtonTitle = (TextView) rootView.findViewById(R.id.txtButtonTitle);

            // Both the title and the accessibility label of the main button follow
            // isTrialAvailable, so the spoken label always matches the visible offer.
            if (isTrialAvailable()) {
                txtPremiumButtonTitle.setText(premiumInfoItem.premiumButtonTrial);
                rootView.findViewById(R.id.lytButton).setContentDescription(premiumInfoItem.premiumButtonTrial + " " + app.getLanguageString("access_suffix_button"));
            } else {
                txtPremiumButtonTitle.setText(premiumInfoItem.premiumButtonActivate);
                rootView.findViewById(R.id.lytButton).setContentDescription(premiumInfoItem.premiumButtonActivate + " " + app.getLanguageString("access_suffix_button"));
            }
            txtPremiumButtonTitle.setTextColor(getResources().getColor(R.color.white));

            ((Button) rootView.findViewById(R.id.btnDismiss)).setText(premiumInfoItem.premiumButtonDismiss);
            displayLinks(textColor);
        }

        // These listeners are wired whether or not info was available, so the buttons work even
        // with default texts.
        rootView.findViewById(R.id.lytButton).setOnClickListener(onSubscribeButtonListener);
        ((CardView) rootView.findViewById(R.id.btnSubscribe)).setCardBackgroundColor(getResources().getColor(R.color.premium_gold));
        rootView.findViewById(R.id.btnDismiss).setOnClickListener(onDismissButtonListener);
    }

    private boolean isTrialAvailable() {
        PremiumStatusItem userPremiumStatus = app.initFeed.getUserPremiumStatus();
        // A trial counts as available when there is no status at all. It also counts when the
        // state is exactly "inactive" with no payment source and no expiry recorded. A null state,
        // any other state, or any recorded payment or expiry means the plain activate text is used
        // instead.
        return (
            userPremiumStatus == null ||
            (
                userPremiumStatus.state != null &&
                userPremiumStatus.state.equals("inactive") &&
                userPremiumStatus.paymentSource == null &&
                userPremiumStatus.expiresAt == null
            )
        );
    }

    /**
     * Carousel state, all assigned in setCarousel. checkSnapPositionChanged and the display
     * methods read these fields, so setCarousel must run before any scroll happens.
     */
    protected List<Object> carouselItems;
    protected RecyclerView recItems;
    protected PremiumCarouselAdapter adapter;
    protected CenterZoomLayoutManager layoutManager;
    protected SnapHelper snapHelper;

    protected ImageView imgNowPlaying;
    protected TextView txtNowPlayingStation;
    protected TextView txtNowPlayingTrack;
    protected TextView txtNowPlayingArtist;

    /**
     * Expects a non-empty list. Both carouselItems.get(selectedIdx) below and the modulo in
     * checkSnapPositionChanged need a size above zero.
     */
    protected void setCarousel(List<Object> items, int selectedIdx) {
        carouselItems = items;

        // -1 is what List.indexOf returns when the item is absent, so a selection not in the list
        // falls back to the first item.
        if (selectedIdx == -1) selectedIdx = 0;

        recItems = rootView.findViewById(R.id.recItems);

        imgNowPlaying  = rootView.findViewById(R.id.imgNowPlaying);
        txtNowPlayingStation = rootView.findViewById(R.id.txtNowPlayingStation);
        txtNowPlayingTrack   = rootView.findViewById(R.id.txtNowPlayingTrack);
        txtNowPlayingArtist  = rootView.findViewById(R.id.txtNowPlayingArtist);

        //---

        adapter = new PremiumCarouselAdapter();

        // Horizontal layout with the zoom-at-centre manager. The LinearSnapHelper below lets the
        // view closest to the centre settle into place.
        layoutManager = new CenterZoomLayoutManager(app);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(adapter);
        recItems.addOnScrollListener(scrollListener);

        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recItems);

        adapter.submitList(carouselItems);

        // start far into the list so the carousel can be scrolled in both directions
        layoutManager.scrollToPosition(selectedIdx + 100 * carouselItems.size() - 1);
        // The jump above lands at selectedIdx + 100 × size − 1. For example, with 4 items and
        // selectedIdx 2 that is 2 + 400 − 1 = 401, which position % size maps back to index 1.
        // After 100 ms a 2-pixel smooth scroll moves the list slightly, and when that scroll goes
        // idle the scroll listener re-reads the snapped view.
        recItems.postDelayed(new Runnable() {
            @Override
            public void run() {
                recItems.smoothScrollBy(2, 0);
            }
        }, 100);

        //---

        Object carouselItem = carouselItems.get(selectedIdx);

        Log.d(TAG, "selectedIdx: " + selectedIdx);
        Log.d(TAG, "carouselItem: " + carouselItem.toString());

        // The header preview is filled straight from selectedIdx here, without waiting for a snap.
        // Items that are neither stations nor shows leave it untouched.
        if (carouselItem instanceof StationListItem)
            displayStationInfo((StationListItem) carouselItem);
        else if (carouselItem instanceof ShowItem)
            displayShowInfo((ShowItem) carouselItem);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only the idle state is handled, so the preview updates once per settled scroll
            // rather than on every scrolled pixel.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                checkSnapPositionChanged();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    protected void hideCarousel() {
        rootView.findViewById(R.id.lytPremiumCarousel).setVisibility(View.GONE);
    }

    private void checkSnapPositionChanged() {
        // findSnapView returns null when nothing is laid out, in which case the preview keeps its
        // previous content.
        View activeMemberView = snapHelper.findSnapView(layoutManager);

        if (activeMemberView != null) {
            int position = layoutManager.getPosition(activeMemberView);

            // Adapter positions are mapped back onto the real list by modulo. For example, with 3
            // items, position 301 gives 301 % 3 = 1, the second item.
            int idx = position % carouselItems.size();
            Object carouselItem = carouselItems.get(idx);

            if (carouselItem != null) {
                if (carouselItem instanceof StationListItem)
                    displayStationInfo((StationListItem) carouselItem);
                else if (carouselItem instanceof ShowItem)
                    displayShowInfo((ShowItem) carouselItem);
            }
        }
    }

    private void displayStationInfo(StationListItem stationItem) {
        // The artwork is centre-cropped and blurred to sit behind the now-playing texts,
        // cross-fading from the previous image.
        MultiTransformation multi = new MultiTransformation(new CenterCrop(), new BlurTransformation(25, 3));
        GlideApp.with(app)
                .load(stationItem.stationNowPlaying.nowPlayingImage)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.bitmapTransform(multi))
                .into(imgNowPlaying);

        txtNowPlayingStation.setVisibility(View.VISIBLE);
        txtNowPlayingStation.setText(stationItem.stationName);
        txtNowPlayingTrack.setText(stationItem.stationNowPlaying.nowPlayingTrack);
        txtNowPlayingArtist.setText(stationItem.stationNowPlaying.nowPlayingArtist);
    }

    private void displayShowInfo(ShowItem showItem) {
        MultiTransformation multi = new MultiTransformation(new CenterCrop(), new BlurTransformation(25, 3));
        GlideApp.with(app)
                .load(showItem.getHighlightedImageUrl())
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.bitmapTransform(multi))
                .into(imgNowPlaying);

        // Shows have no station name, so that line is hidden here; displayStationInfo makes it
        // visible again when a station is snapped.
        txtNowPlayingStation.setVisibility(View.GONE);
        txtNowPlayingTrack.setText(showItem.title);
        // The artist line shows an episode count with a localized noun. For example, numAudibles 1
        // gives "1 " plus episode_singular, while 0 or 3 use episodes_plural.
        txtNowPlayingArtist.setText(new StringBuilder().append(showItem.numAudibles).append(" ").append(app.getLanguageString(showItem.numAudibles == 1 ? "episode_singular" : "episodes_plural")).toString());
    }

    /**
     * Appends the trial or subscribe phrase, chosen by isTrialAvailable, to the given text,
     * separated by a space.
     */
    public String getAccessibilityText(String input) {
        StringBuilder sb = new StringBuilder(input);
        if (isTrialAvailable()) {
            sb.append(" ");
            sb.append(app.getLanguageString("access_premium_trial_button"));
        } else {
            sb.append(" ");
            sb.append(app.getLanguageString("access_premium_subscribe_button"));
        }
        return sb.toString();
    }

    //----------------------------------------------------------------------------------------------
    // OBSERVABLE
    //----------------------------------------------------------------------------------------------

    @Override
    public void update(Observable observable, Object data) {
        Log.d(TAG, "update()");
        // Only premium status feed notifications are handled, and the observer removes itself
        // first so this runs once per purchase or restore.
        if (observable == app.initFeed.premiumStatusFeed) {
            Log.d(TAG, "observable == app.initFeed.premiumStatusFeed");
            app.initFeed.premiumStatusFeed.deleteObserver(this);
            Log.d(TAG, "premiumStatusItem: " + app.initFeed.premiumStatusFeed.getPremiumStatusItem().toString());

            SerendipityManager.getInstance().sendAnalytics();

            // Posting to rootView runs the stream handling and dismiss on the view's main thread,
            // whatever thread the feed notified from.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Dismiss the dialog");

                    try {
                        Log.d(TAG, "isUserPremium: " + app.isUserPremium());
                        // If a premium station is playing, the stream is stopped and started again
                        // so it picks up the new status. Otherwise the current station's stream is
                        // initialised. Any exception is logged and does not stop the dismiss
                        // below.
                        if (app.isPlaying() && StationManager.getInstance().isPremium()) {
                            app.stopStreaming();
                            app.startStreaming();
                        } else {
                            StationManager.getInstance().initStream(app.currentStation.getId());
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                    }

                    // Dismissing triggers onDestroyView, which restarts the shows feed.
                    dismiss();
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------

    private class LinkClick extends ClickableSpan {

        /**
         * The URL taken from the original URLSpan in displayLinks.
         */
        private String mUrl;

        LinkClick(String url) {
            this.mUrl = url;
        }
        @Override
        public void onClick(View widget) {
            // Links open in the app's own BrowserActivity. Any URL other than termsUrl is titled
            // with the privacy label.
            Intent myActivity = new Intent(getLifecycleActivity(), BrowserActivity.class);
            myActivity.putExtra("url", mUrl);
            myActivity.putExtra("showControls", false);
            if (mUrl.equals(termsUrl))
                myActivity.putExtra("title", app.getLanguageString("settings_account_terms"));
            else
                myActivity.putExtra("title", app.getLanguageString("settings_account_privacy"));
            myActivity.putExtra("appTint", true);
            startActivity(myActivity);
        }
    }

    private void displayLinks(int textColor) {

        // The "already subscribed" restore entry is offered only to logged-out users, since a
        // logged-in user's status is already known.
        TextView premiumRestoreText = (TextView) rootView.findViewById(R.id.txtPremiumRestore);

        if (app.isUserLoggedIn()) {
            premiumRestoreText.setVisibility(View.GONE);
        } else {
            premiumRestoreText.setVisibility(View.VISIBLE);
            premiumRestoreText.setText(app.getLanguageString("premium_dialog_already_subscribed"));
            premiumRestoreText.setOnClickListener(onRestoreButtonListener);
        }

        final TextView textView = (TextView) rootView.findViewById(R.id.txtPremiumTermsInfo);
        String txtTermsPrivacy = app.getLanguageString("premium_dialog_terms_info");

        // The "#TERMS_URL#" and "#PRIVACY_URL#" placeholders are filled in order. If a getter
        // throws, the exception is swallowed and any placeholder not yet replaced stays in the
        // text.
        try {
            termsUrl = app.getTermsUrl();
            txtTermsPrivacy = txtTermsPrivacy.replace("#TERMS_URL#", termsUrl);

            privacyUrl = app.getPrivacyUrl();
            txtTermsPrivacy = txtTermsPrivacy.replace("#PRIVACY_URL#", privacyUrl);
        } catch (Exception e) {

        }

        textView.setText(Html.fromHtml(txtTermsPrivacy));
        textView.setTextColor(textColor);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // replace the plain URL spans so links open in the in-app browser
        CharSequence spannable = textView.getText();
        // The link's URL and span boundaries are read from the original text. All spans are then
        // cleared from a copy, which also drops any other HTML styling. Only a LinkClick is set
        // back over each former link range, so taps go to LinkClick.onClick instead of an external
        // browser.
        if (spannable instanceof Spannable) {
            int end = spannable.length();
            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(spannable);
            style.clearSpans();//should clear old spans
            for (URLSpan url : urls) {
                LinkClick myURLSpan = new LinkClick(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(style);
        }
    }
}
