/*
 * Builds and drives the settings screen. onCreateView fills every label from language strings and
 * wires the switches and buttons to the listener fields near the end of the class. onResume
 * re-applies the switch tint and refreshes the premium, account and region sections, which depend
 * on login, premium and stored region state. Premium state arrives asynchronously: onResume hands
 * this fragment to the premium status feed, and update() deregisters after the first notification
 * and redraws the premium section on the UI thread. Alexa linking reports back through the
 * OnAlexaAppToAppListener callbacks, and the logout dialog answers through onDialogPositiveClick.
 */
package com.bratebex.listen.controller.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.CarModeActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.SettingsRegionStationsAdapter;
import com.bratebex.listen.model.PremiumStatusItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.OnAlexaAppToAppListener;
import com.bratebex.listen.view.AimSwitch;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements three callback interfaces, so the logout dialog, the Alexa linking flow and the
 * premium status feed all report back into this same fragment instance.
 */
public class SettingsFragment extends ListenFragment implements MessageDialogFragment.MessageDialogListener, OnAlexaAppToAppListener, Observer {

    /**
     * Assigned in onCreateView and cleared in onDestroyView, so it is non-null only while a
     * settings view exists.
     */
    private static SettingsFragment instance;

    // items recycler view
    private RecyclerView recItems;

    /**
     * Replaced with a new adapter on every updateRegionSettings call that finds stored region
     * stations, and null until the first such call.
     */
    private SettingsRegionStationsAdapter regionalStationsAdapter;

    /**
     * Attaches an empty arguments bundle; no values are passed in through it.
     */
    public static SettingsFragment newInstance() {
        final SettingsFragment f = new SettingsFragment();
        final Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Returns the fragment whose view is currently alive, or null before the first onCreateView
     * and after onDestroyView.
     */
    public static SettingsFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Texts come from app.getLanguageString rather than Android string resources. Each switch is
     * given its stored value before its listener is attached, so restoring state triggers no side
     * effects.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate and get root view
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

        // header
        final TextView txtHeader = rootView.findViewById(R.id.txtHeader);
        txtHeader.setText(app.getLanguageString("settings_settings_title"));

        // device options
        final TextView txtDeviceOptionsTitle = rootView.findViewById(R.id.txtDeviceOptionsTitle);
        txtDeviceOptionsTitle.setText(app.getLanguageString("settings_device_options_title"));

        // car mode button
        final Button btnCarMode = rootView.findViewById(R.id.btnCarMode);
        btnCarMode.setText(app.getLanguageString("settings_car_mode"));
        btnCarMode.setOnClickListener(onCarModeClickListener);

        // sleep timer button
        final Button btnSleepTimer = rootView.findViewById(R.id.btnSleepTimer);
        btnSleepTimer.setText(app.getLanguageString("settings_sleep_timer"));
        btnSleepTimer.setOnClickListener(onSleepTimerClickListener);

        // audio
        final TextView txtAudioTitle = rootView.findViewById(R.id.txtAudioTitle);
        txtAudioTitle.setText(app.getLanguageString("settings_audio_title"));

        // autoplay switch
        final SwitchCompat swiAutoplay = rootView.findViewById(R.id.swiAutoplay);
        swiAutoplay.setText(app.getLanguageString("settings_audio_auto_play"));
        // As with the HQ switch below, the checked state is set before the listener, so restoring
        // it neither calls setAutoPlay again nor sends an autoplay analytics event.
        swiAutoplay.setChecked(app.isAutoPlay());
        swiAutoplay.setOnCheckedChangeListener(onAutoplayListener);

        // high quality on mobile switch
        final SwitchCompat swiHqOnMobileData = rootView.findViewById(R.id.swiHqOnMobileData);
        swiHqOnMobileData.setText(app.getLanguageString("settings_audio_hq_on_mobile"));
        // This setChecked runs before the listener is attached, so restoring the stored value
        // sends no analytics event and does not restart the stream.
        swiHqOnMobileData.setChecked(app.settings.getBoolean("hqOnMobileData"));
        swiHqOnMobileData.setOnCheckedChangeListener(onHqOnMobileListener);
        // display HQ on mobile switch if the user is logged in
        swiHqOnMobileData.setVisibility(app.initFeed.isUserLoggedIn() ? View.VISIBLE : View.GONE);

        // region title/info
        final TextView txtRegionTitle = rootView.findViewById(R.id.txtRegionTitle);
        txtRegionTitle.setText(app.getLanguageString("settings_region_title"));
        final TextView txtRegionInfo = rootView.findViewById(R.id.txtRegionInfo);
        txtRegionInfo.setText(app.getLanguageString("settings_region_info"));

        // premium
        final Button btnPremiumSupport = rootView.findViewById(R.id.btnPremiumSupport);
        btnPremiumSupport.setText(app.getLanguageString("settings_premium_support"));
        btnPremiumSupport.setOnClickListener(onPremiumSupportClickListener);

        // support guide
        final Button btnSupportGuide = rootView.findViewById(R.id.btnSupportGuide);
        btnSupportGuide.setText(app.getLanguageString("settings_support_guide"));
        btnSupportGuide.setOnClickListener(onSupportGuideClickListener);

        // general rate button
        final Button btnGeneralRate = rootView.findViewById(R.id.btnGeneralRate);
        btnGeneralRate.setText(app.getLanguageString("settings_general_rate"));
        btnGeneralRate.setOnClickListener(onRateClickListener);

        // general feedback button
        final Button btnGeneralFeedback = rootView.findViewById(R.id.btnGeneralFeedback);
        btnGeneralFeedback.setText(app.getLanguageString("settings_general_feedback"));
        btnGeneralFeedback.setOnClickListener(onFeedbackClickListener);

        // general nielsen button
        final Button btnGeneralNielsen = rootView.findViewById(R.id.btnGeneralNielsen);
        // When Nielsen is disabled, the button gets no text and no listener and is hidden with
        // View.GONE, so it takes no space in the layout.
        if (app.isNielsenEnabled()) {
            btnGeneralNielsen.setText(app.getLanguageString("settings_general_nielsen"));
            btnGeneralNielsen.setOnClickListener(onNielsenClickListener);
        } else {
            btnGeneralNielsen.setVisibility(View.GONE);
        }

        // general version
        final TextView txtGeneralVersion = rootView.findViewById(R.id.txtGeneralVersion);
        txtGeneralVersion.setText(app.getLanguageString("settings_general_version"));
        final TextView txtGeneralVersionNo = rootView.findViewById(R.id.txtGeneralVersionNo);
        // Prefixes the version name with "v"; for example, a version name of 2.3.1 is shown as
        // "v2.3.1".
        txtGeneralVersionNo.setText("v" + Utils.getVersionName(getContext(), this.getClass()));

        // development mode switches
        final SwitchCompat swiStagingApi = rootView.findViewById(R.id.swiStagingApi);
        // The stored staging flag is restored before onStagingListener is attached, so creating
        // the view does not re-save the setting or show the restart toast.
        swiStagingApi.setChecked(app.settings.getBoolean("staging"));
        swiStagingApi.setOnCheckedChangeListener(onStagingListener);
        // The whole development block, including the staging switch, is shown only when the global
        // config holds a stagingApiSslUrl value for the base app id.
        rootView.findViewById(R.id.lytDevelopment).setVisibility(app.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "stagingApiSslUrl") ? View.VISIBLE : View.GONE);

        // device info
        final TextView txtDeviceInfo = rootView.findViewById(R.id.txtDeviceInfo);
        txtDeviceInfo.setText(getDeviceInfo());

        // From here until onDestroyView, getInstance returns this fragment.
        instance = this;

        // Amazon Alexa

        AlexaAccountManager.getInstance().setListener(this);

        // The Alexa button is used only when the config value alexaAccountLinkingEnabled is
        // exactly the string "true". A missing key or any other value hides the button with
        // View.GONE.
        final Button btnAmazonLink = rootView.findViewById(R.id.btnAmazonAccountLink);
        final ImageView imgAmazonLinked = rootView.findViewById(R.id.imgAmazonLinked);

        /*
        Only enable if its enabled in config.
         */
        if (app.globalConfigFeed.getValue(app.appId, "alexaAccountLinkingEnabled") != null && app.globalConfigFeed.getValue(app.appId, "alexaAccountLinkingEnabled").equals("true")) {
            btnAmazonLink.setOnClickListener(onAmazonLinkClickListener);

            // Throughout this fragment, STATUS 0 means linked. In that case the button shows the
            // linked text, the check mark appears and the button is disabled. Any other value
            // leaves the button enabled and offers linking.
            if (AlexaAccountManager.getInstance().STATUS == 0) {
                btnAmazonLink.setText(app.getLanguageString("settings_button_account_alexa_is_linked"));
                imgAmazonLinked.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btnAmazonAccountLink).setEnabled(false);
            } else {
                imgAmazonLinked.setVisibility(View.INVISIBLE);
                btnAmazonLink.setText(app.getLanguageString("settings_button_account_alexa_link"));
                rootView.findViewById(R.id.btnAmazonAccountLink).setEnabled(true);
            }
        } else {
            btnAmazonLink.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static reference here keeps getInstance from handing out a fragment whose
        // views are gone.
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (app != null) {
            // Stops premium feed notifications while paused; update() is registered again by
            // onResume. The null check covers a fragment that has no app reference.
            app.initFeed.premiumStatusFeed.deleteObserver(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment is not marked visible to the user, this returns early. That skips the
        // tint, the feed registration and all three refreshes below.
        if (!getUserVisibleHint())
            return;
        tint();

        if (app != null) {
            // Passes this fragment, which implements Observer. update() then redraws the premium
            // section once the feed reports.
            app.initFeed.startPremiumStatusFeed(this);
        }

        // refresh premium info
        updatePremiumButtons();
        // The premium, account and region refreshes read the current app state on every resume. So
        // returning from login, subscription or region screens shows the new state.
        updateAccountButtons();
        updateRegionSettings();
    }

    /**
     * Tints the switches with the app colour
     */
    private void tint() {
        // Does anything only on API 24 (N) and above; on older versions the three switches keep
        // their default colours.
        Log.d("tint()");
        final SwitchCompat swiAutoplay = rootView.findViewById(R.id.swiAutoplay);
        final SwitchCompat swiHqOnMobileData = rootView.findViewById(R.id.swiHqOnMobileData);
        final SwitchCompat swiStagingApi = rootView.findViewById(R.id.swiStagingApi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // ColorStateList uses the first state set that matches, and the empty set matches
            // every state. The checked entry must therefore come first; otherwise every switch
            // would take the unchecked colour.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{}  // default
            };
            // Thumb colours, by index in the states array: the app colour when checked, grey_555
            // otherwise.
            int[] colors = new int[]{
                    app.getAppColor(),
                    app.getResources().getColor(R.color.grey_555)
            };
            final ColorStateList thumbColor = new ColorStateList(states, colors);
            // Track colours: a lightened app colour when checked, grey_ccc otherwise. The same
            // state order as the thumb applies.
            int[] colorsLight = new int[]{
                    lightenColor(app.getAppColor()),
                    app.getResources().getColor(R.color.grey_ccc)
            };
            final ColorStateList trackColor = new ColorStateList(states, colorsLight);
            swiAutoplay.setThumbTintList(thumbColor);
            swiHqOnMobileData.setThumbTintList(thumbColor);
            swiStagingApi.setThumbTintList(thumbColor);
            swiAutoplay.setTrackTintList(trackColor);
            // MULTIPLY blends the tint with the track drawable's own colour instead of replacing
            // it.
            swiAutoplay.setTrackTintMode(PorterDuff.Mode.MULTIPLY);
            swiHqOnMobileData.setTrackTintList(trackColor);
            swiHqOnMobileData.setTrackTintMode(PorterDuff.Mode.MULTIPLY);
            swiStagingApi.setTrackTintList(trackColor);
            swiStagingApi.setTrackTintMode(PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Shows or hides the account and privacy sections based on three inputs: whether login is
     * enabled, whether the user is logged in, and whether the terms and privacy URLs start with
     * "http". Texts and listeners are reassigned on each call, so it can run on every resume.
     */
    public void updateAccountButtons() {
        android.util.Log.d("LOG", "updateAccountButtons()");
        if (app != null) {
            // bool for terms
            boolean terms = false;
            // A URL counts only if it is non-null and starts with "http"; an empty or relative
            // value hides the matching button.
            if (app.getTermsUrl() != null && app.getTermsUrl().startsWith("http")) {
                terms = true;
            }
            // bool for privacy
            boolean privacy = false;
            if (app.getPrivacyUrl() != null && app.getPrivacyUrl().startsWith("http")) {
                privacy = true;
            }
            // title
            final TextView txtAccountTitle = rootView.findViewById(R.id.txtAccountTitle);
            // The account title is hidden only when all three inputs are off. For example, with
            // login disabled but a valid privacy URL, the title stays visible.
            if (!app.isUserLogInEnabled() && !privacy && !terms) {
                txtAccountTitle.setVisibility(View.GONE);
            } else {
                txtAccountTitle.setText(app.getLanguageString("settings_account"));
                txtAccountTitle.setVisibility(View.VISIBLE);
            }
            // buttons
            final Button btnAccountLogin = rootView.findViewById(R.id.btnAccountLogin);
            final Button btnAccountLogout = rootView.findViewById(R.id.btnAccountLogout);
            final Button btnAccountPreferences = rootView.findViewById(R.id.btnAccountPreferences);
            final Button btnAccountPrivacy = rootView.findViewById(R.id.btnAccountPrivacy);
            final Button btnAccountTerms = rootView.findViewById(R.id.btnAccountTerms);
            final Button btnAccountPrivacyPreferences = rootView.findViewById(R.id.btnAccountPrivacyPreferences);
            // This is the same view as the HQ switch wired in onCreateView, fetched here as
            // AimSwitch. Its visibility follows the login state in the same way as the account
            // buttons.
            final AimSwitch swiHqOnMobileData = rootView.findViewById(R.id.swiHqOnMobileData);
            // if no user account functionality enabled, hide buttons
            if (app.isUserLogInEnabled() || app.isUserLoggedIn()) {
                // login button
                btnAccountLogin.setText(app.getLanguageString("settings_account_login"));
                btnAccountLogin.setOnClickListener(onLoginClickListener);
                // logout button
                btnAccountLogout.setText(app.getLanguageString("settings_account_logout"));
                btnAccountLogout.setOnClickListener(onLogoutClickListener);
                // preferences button
                btnAccountPreferences.setText(app.getLanguageString("settings_account_preferences"));
                btnAccountPreferences.setOnClickListener(onPreferencesClickListener);
                // Logged in shows logout, preferences and the HQ switch; logged out shows only
                // login. A logged-in user gets these buttons even when login is disabled, because
                // the outer check also accepts isUserLoggedIn.
                if (app.isUserLoggedIn()) {
                    // user
                    btnAccountLogin.setVisibility(View.GONE);
                    btnAccountLogout.setVisibility(View.VISIBLE);
                    btnAccountPreferences.setVisibility(View.VISIBLE);
                    swiHqOnMobileData.setVisibility(View.VISIBLE);
                } else {
                    // not logged in
                    btnAccountLogin.setVisibility(View.VISIBLE);
                    btnAccountLogout.setVisibility(View.GONE);
                    btnAccountPreferences.setVisibility(View.GONE);
                    swiHqOnMobileData.setVisibility(View.GONE);
                }
            } else {
                // When login is neither enabled nor active, every account button and the HQ switch
                // are hidden.
                btnAccountLogin.setVisibility(View.GONE);
                btnAccountLogout.setVisibility(View.GONE);
                btnAccountPreferences.setVisibility(View.GONE);
                swiHqOnMobileData.setVisibility(View.GONE);
            }
            // privacy & terms
            final TextView txtPrivacyTitle = rootView.findViewById(R.id.txtPrivacyTitle);
            // The privacy title text is set on every call, even when both privacy and terms
            // buttons end up hidden.
            txtPrivacyTitle.setText(app.getLanguageString("settings_privacy"));
            // privacy button
            if (privacy) {
                btnAccountPrivacy.setText(app.getLanguageString("settings_account_privacy"));
                btnAccountPrivacy.setOnClickListener(onPrivacyClickListener);
                btnAccountPrivacy.setVisibility(View.VISIBLE);
            } else {
                btnAccountPrivacy.setVisibility(View.GONE);
            }
            // terms button
            if (terms) {
                btnAccountTerms.setText(app.getLanguageString("settings_account_terms"));
                btnAccountTerms.setOnClickListener(onTermsClickListener);
                btnAccountTerms.setVisibility(View.VISIBLE);
            } else {
                btnAccountTerms.setVisibility(View.GONE);
            }
            // update Privacy Preferences button
            if (SourcepointManager.getInstance().isEnabled()) {
                // This button follows only SourcepointManager's enabled flag, independent of the
                // terms and privacy URLs checked above.
                btnAccountPrivacyPreferences.setText(app.getLanguageString("settings_account_privacy_preferences"));
                btnAccountPrivacyPreferences.setVisibility(View.VISIBLE);
                btnAccountPrivacyPreferences.setOnClickListener(onPrivacyPreferencesButtonListener);
            } else {
                btnAccountPrivacyPreferences.setVisibility(View.GONE);
            }
        }
    }

    /**
     * General user premium buttons
     */
    public void updatePremiumButtons() {
        // There are three layout cases. A non-premium app hides the whole premium block. A premium
        // user sees the support button plus either a subscription button or contact text. A
        // non-premium user sees the promo button instead.
        android.util.Log.d("LOG", "updatePremiumButtons()");
        if (app != null) {
            final FrameLayout lytPremium = rootView.findViewById(R.id.lytPremium);
            android.util.Log.d("LOG", "app.isAppPremium():" + app.isAppPremium());
            android.util.Log.d("LOG", "app.isUserPremium():" + app.isUserPremium());
            android.util.Log.d("LOG", "app.isUserLoggedIn():" + app.isUserLoggedIn());
            // If the app is premium, show the layout
            if (app.isAppPremium()) {
                lytPremium.setVisibility(View.VISIBLE);
                // premium promotion button & subscription button
                final RelativeLayout btnPremium = lytPremium.findViewById(R.id.btnPremium);
                final Button btnPremiumSubscription = lytPremium.findViewById(R.id.btnPremiumSubscription);
                // premium support button
                final Button btnPremiumSupport = rootView.findViewById(R.id.btnPremiumSupport);
                // other text view to tell user to contact support
                final TextView txtPremiumSubscriptionOther = lytPremium.findViewById(R.id.txtPremiumSubscriptionOther);
                if (app.isUserPremium()) {
                    // user is premium
                    // show premium support button
                    btnPremiumSupport.setVisibility(View.VISIBLE);
                    // hide premium button
                    btnPremium.setVisibility(View.GONE);
                    // show subscription button if payment source is android (params we got from the init feed)
                    final PremiumStatusItem params = app.initFeed.getUserPremiumStatus();
                    // The subscription button appears when the init feed's payment source is
                    // exactly "android" or RevenueCat reports a Play Store purchase. Any other
                    // source, a missing status or a null paymentSource falls through to the
                    // contact text.
                    if ((params != null && params.paymentSource != null && params.paymentSource.equals("android")) || RevenueCatManager.getInstance().isPlayStorePurchase()) {
                        btnPremiumSubscription.setVisibility(View.VISIBLE);
                        btnPremiumSubscription.setText(app.getLanguageString("settings_premium_subscription"));
                        btnPremiumSubscription.setOnClickListener(onPremiumSubscriptionListener);
                        // so we must hide the Contact Support view
                        txtPremiumSubscriptionOther.setVisibility(View.GONE);
                    } else {
                        // Show Contact Support view if app has been subscribed on different platform
                        btnPremiumSubscription.setVisibility(View.GONE);
                        txtPremiumSubscriptionOther.setVisibility(View.VISIBLE);
                        final String sub = app.getLanguageString("settings_premium_subscription_other");
                        // The language string is treated as HTML, so its anchors become URLSpans,
                        // which the block below replaces with LinkClick spans.
                        txtPremiumSubscriptionOther.setText(Html.fromHtml(sub));
                        txtPremiumSubscriptionOther.setMovementMethod(LinkMovementMethod.getInstance());
                        // Only Spannable text is rewritten. Because setMovementMethod was just
                        // called with LinkMovementMethod, TextView keeps its text as Spannable.
                        CharSequence text = txtPremiumSubscriptionOther.getText();
                        if (text instanceof Spannable) {
                            int end = text.length();
                            Spannable sp = (Spannable) txtPremiumSubscriptionOther.getText();
                            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                            // The copy keeps the same characters, so span offsets read from the
                            // original still line up in it. clearSpans then strips every span from
                            // the copy, including HTML styling such as bold, before only the link
                            // ranges are added back.
                            SpannableStringBuilder style = new SpannableStringBuilder(text);
                            style.clearSpans(); // should clear old spans
                            for (URLSpan url : urls) {
                                LinkClick myURLSpan = new LinkClick(url.getURL());
                                // Each LinkClick covers exactly the range of the URLSpan it
                                // replaces; SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing
                                // when text is inserted at its edges.
                                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            // After this, a tap on a former link goes to LinkClick.onClick instead
                            // of the default URL handling.
                            txtPremiumSubscriptionOther.setText(style);
                        }
                    }
                } else {
                    // user not premium
                    // hide premium support button
                    btnPremiumSupport.setVisibility(View.GONE);
                    // show premium button with promo text
                    btnPremium.setVisibility(View.VISIBLE);
                    // set promo text
                    final TextView txtPremium1 = btnPremium.findViewById(R.id.txtPremiumLine1);
                    final TextView txtPremium2 = btnPremium.findViewById(R.id.txtPremiumLine2);
                    // The promo text is split across two language strings, one per line of the
                    // promo layout.
                    txtPremium1.setText(app.getLanguageString("settings_premium_info1"));
                    txtPremium2.setText(app.getLanguageString("settings_premium_info2"));
                    // add a listener to the main layout to handle the signup/account download
                    btnPremium.setOnClickListener(onPremiumListener);
                    // hide subscription buttons
                    btnPremiumSubscription.setVisibility(View.GONE);
                    // Both subscription views are hidden so that no state left over from an
                    // earlier premium user remains visible.
                    txtPremiumSubscriptionOther.setVisibility(View.GONE);
                }
            } else {
                // Without an app-level premium offer, the whole premium block is hidden, including
                // the support and subscription views.
                lytPremium.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the region list from app.locationSettings. Each stored key is looked up with
     * initFeed.getRootStation and shown in a vertical list. With no stored entries, the region
     * block is hidden and the method returns before touching the RecyclerView.
     */
    private void updateRegionSettings() {
        // define station array
        final ArrayList<StationItem> srcStations = new ArrayList<>();
        // stored region stations
        final Map<String, ?> locStations = app.locationSettings.getAll();
        // if stations are found
        if (!locStations.isEmpty()) {
            // Entries are read through an explicit Iterator so they can be removed with
            // iterator.remove() during the loop, which a for-each over the entry set would not
            // allow without a ConcurrentModificationException.
            Iterator<? extends Map.Entry<String, ?>> iterator = locStations.entrySet().iterator();
            // for each item in the list
            while (iterator.hasNext()) {
                // get entry
                Map.Entry<String, ?> entry = iterator.next();
                // get key
                String key = entry.getKey();
                // get value
                String value = (String) entry.getValue();
                // log
                Log.d("LOC regionStationCode: " + key + ", " + value);
                // look up the root station for the key
                StationItem station = app.initFeed.getRootStation(key);
                // add it to station list
                srcStations.add(station);
                // remove the item being looked at
                iterator.remove();
            }
            // Only the key decides which station is listed; the value is cast to String and used
            // only in the log line above.
            rootView.findViewById(R.id.lytRegion).setVisibility(View.VISIBLE);
            // The list view is looked up only in this branch, so recItems stays null until stored
            // region stations exist.
            recItems = rootView.findViewById(R.id.recItems);
            // create station list to display
            regionalStationsAdapter = new SettingsRegionStationsAdapter(srcStations);
            // set station click listener
            regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
            // define layout manager
            final LinearLayoutManager recLayoutManager = new LinearLayoutManager(app);
            recLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
            // so it can skip re-measuring itself.
            recItems.setHasFixedSize(true);
            recItems.setLayoutManager(recLayoutManager);
        } else {
            rootView.findViewById(R.id.lytRegion).setVisibility(View.GONE);
            // This early return keeps the setAdapter call below from running when this branch
            // created neither recItems nor the adapter.
            return;
        }

        // A fresh adapter is attached on every refresh, so the list reflects the stored regions at
        // the time of the latest resume.
        recItems.setAdapter(regionalStationsAdapter);
    }

    // MessageDialogListener interface

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the logout dialog registers this fragment as its listener, so confirming logout
        // lands here. The method sets the Alexa STATUS to 1, which this fragment treats as
        // unlinked. It then logs out through the host activity, which must be a MainActivity, and
        // turns the Alexa button back into a link offer.
        AlexaAccountManager.getInstance().STATUS = 1;
        // Logout
        ((MainActivity) getLifecycleActivity()).logout();

        rootView.findViewById(R.id.imgAmazonLinked).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btnAmazonAccountLink).setEnabled(true);

        ((Button) rootView.findViewById(R.id.btnAmazonAccountLink)).setText(app.getLanguageString("settings_button_account_alexa_link"));
    }

    /**
     * Cancelling the logout dialog leaves the login and Alexa state unchanged.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Click span for links in the premium contact text. Only mailto: links act: they open an email
     * chooser addressed to the link target. Tapping any other URL does nothing.
     */
    private class LinkClick extends ClickableSpan {

        private String mUrl;

        LinkClick(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(final View widget) {
            if (mUrl.startsWith("mailto:")) {
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                // Removes the first "mailto:" so the rest of the link becomes the single
                // recipient. For example, a link of mailto:name@host gives the recipient
                // name@host.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mUrl.replaceFirst("mailto:", "")});
                // The subject reuses the subscription button's label.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, app.getLanguageString("settings_premium_subscription"));
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        }

    }

    // feedback

    /**
     * Creates the subject of the feedback email, with app name and platform
     * @return String
     */
    private String getFeedbackSubject() {
        // Fills two tokens in the language template. For example, "#APP_NAME# feedback
        // (#PLATFORM#)" becomes the app_name resource followed by " feedback (Android)".
        final String subject = app.getLanguageString("feedback_email_subject");
        final String platform = "Android";
        return subject.replace("#PLATFORM#", platform)
                .replace("#APP_NAME#", getString(R.string.app_name));
    }

    /**
     * Formats feedback message with app version, device details, OS version, internal IP address, last stream URL, network type and listener id.
     * @return String
     */
    private String getFeedbackMessage () {
        // In the language string, '~' marks line breaks, so "Version: #APP_VERSION#~Device:
        // #DEVICE#" becomes two lines. Each #TOKEN# below is then replaced with a live value.
        String message = app.getLanguageString("feedback_email_message").replace('~', '\n');

        // app version
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            String version = pInfo.versionName;
            message = message.replace("#APP_VERSION#", version);
        } catch (final Exception ex) {
            // If the version lookup throws, the whole token line is dropped. This works only when
            // the token is followed by a line break, which comes from a '~' in the template;
            // otherwise the token stays in the text.
            message = message.replace("#APP_VERSION#\n", "");
        }

        // device and OS details
        final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        final String osVersion = Utils.getOsVersion();
        // This is the first non-loopback interface address found by getLocalIpAddress.
        final String ipAddress = getLocalIpAddress();

        message = message.replace("#DEVICE#", deviceName)
                .replace("#OS_VERSION#", osVersion)
                .replace("#IP_ADDRESS#", ipAddress);

        // stream
        final boolean isWiFi = Utils.isNetworkWiFi(app);

        // The reported stream depends on whether a playlist is loaded; both branches fill the same
        // #LAST_STREAM# token.
        if (!app.playlist.isEmpty()) {

            // if the playlist has items, use this information to find the current stream url
            message = message.replace("#LAST_STREAM#", app.playlist.get(app.playlistIdx).hqUrl);

        } else {

            // if the playlist has no items (i.e. it's a single station), determine the current quality

            final boolean isHq = StationManager.getInstance().isHq();

            // Without a playlist, the station's highQualityStreamUrl or lowQualityStreamUrl
            // attribute is chosen by StationManager's quality flag. With no current station, the
            // text "None" is reported.
            if (app.currentStation != null) {
                String stream;
                if (isHq)
                    stream = app.currentStation.getAttribute("highQualityStreamUrl");
                else
                    stream = app.currentStation.getAttribute("lowQualityStreamUrl");
                message = message.replace("#LAST_STREAM#", stream);
            } else
                message = message.replace("#LAST_STREAM#", "None");
        }

        // Wi-Fi or mobile
        message = message.replace("#NETWORK#", isWiFi ? "WiFi" : "Mobile");

        // stored user id, or the advertising id if there is none
        final String idString = app.settings.contains("userIdv9") ? app.settings.getString("userIdv9") : String.valueOf(app.androidAdvertisingID);
        // The listener id prefers the stored "userIdv9" setting and falls back to the advertising
        // id, converted with String.valueOf.
        message = message.replace("#LISTENER_ID#", idString);

        // done
        return message;
    }

    /**
     * Gets local IP address
     * @return String
     */
    public String getLocalIpAddress() {
        // Walks the network interfaces and, within each, their addresses in enumeration order,
        // returning the first non-loopback one. It returns null when there is none, or when
        // reading the interfaces throws SocketException.
        try {
            for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The address's hashCode is passed to Formatter.formatIpAddress, which
                        // renders an int as dotted-quad text.
                        final String ip = android.text.format.Formatter.formatIpAddress(inetAddress.hashCode());
                        return ip;
                    }
                }
            }
        } catch (final SocketException ex) { }
        return null;
    }

    private String getDeviceInfo() {
        try {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts pixels to dp by dividing by density. For example, 1080x1920 px at density
            // 3.0 gives 360x640 dp. The int casts below truncate, so 411.4 dp is shown as 411.
            final float widthDpi = (float) metrics.widthPixels / metrics.density;
            final float heightDpi = (float) metrics.heightPixels / metrics.density;
            return "Device:\n" + manufacturer + " " + model + "\n" + metrics.widthPixels + "x" + metrics.heightPixels + "px (" + (int) widthDpi + "x" + (int) heightDpi + "dp)";
        } catch (final Error | Exception e) {
            return "Device: ???";
        }
    }

    /**
     * Smoothly scrolls the settings scroll view back to its top. It uses rootView directly, so the
     * view must already be created.
     */
    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
        final NestedScrollView scrSettings = rootView.findViewById(R.id.scrSettings);
        scrSettings.smoothScrollTo(0, 0);
    }

    // Button Listeners

    public OnCheckedChangeListener onAutoplayListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Sends the analytics action "on" or "off" with value 0, then stores the new autoplay
            // choice.
            final String action = isChecked ? "on" : "off";
            AnalyticsManager.getInstance().sendEvent("settings", "auto start", action, 0);
            app.setAutoPlay(isChecked);
        }
    };

    /**
     * Saves the choice in three steps: the app flag, the settings value and the save call. Only
     * while audio plays on a network that is not WiFi is the stream rebuilt so the new quality
     * applies at once; on WiFi, playback continues unchanged.
     */
    public OnCheckedChangeListener onHqOnMobileListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final String action = isChecked ? "on" : "off";
            AnalyticsManager.getInstance().sendEvent("settings", "hq audio", action, 0);

            // set hq on mobile data setting
            app.setHighQualityOnMobileData(isChecked);
            app.settings.set("hqOnMobileData", isChecked);
            app.settings.save();

            // if the app is playing on mobile data, the stream is recreated to switch between HQ and LQ
            if (app.isPlaying() && !Utils.isNetworkWiFi(app)) {
                // recreate stream
                app.stopStreaming();
                // The order matters. The old stream is stopped first, then the user agent is
                // reset, then a new stream is built with both URLs and the quality from
                // StationManager, and only then does playback start.
                app.setUserAgent(APIManager.getAppId());

                final boolean isHQ = StationManager.getInstance().isHq();
                Log.d("HQ/LQ: HQ: " + isHQ);

                app.initStream(app.currentStation.getName(), app.currentStation.getDescription(),
                        app.currentStation.getHqUrl(), app.currentStation.getLqUrl(), isHQ, true);

                app.startStreaming();
            }
        }
    };

    /**
     * Opens the current station's playlist page in a BrowserFragment. The title is the station
     * name plus the playlist label, and the header uses the station background colour. The
     * analytics call reads currentStation's id.
     */
    public View.OnClickListener onPlaylistClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onPlaylistTimerClickListener()");

            AnalyticsManager.getInstance().sendEvent("settings", "playlist", app.currentStation.getId(), 0);

            final BrowserFragment fragment = BrowserFragment.newInstance();
            fragment.setUrl(app.getCurrentStationPlaylistUrl());
            fragment.setTitle(app.getCurrentStationName() + " " + app.getLanguageString("settings_playlist_title"));
            fragment.setHeaderColor(app.getCurrentStationBackgroundColor());
            addFragmentOnTopWithFade(fragment, true);
        }
    };

    public View.OnClickListener onMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onMessageClickListener()");

            // Emails the current station's studio address, or a fixed address when the station has
            // none. The subject and body are empty strings.
            AnalyticsManager.getInstance().sendEvent("settings", "message studio", app.currentStation.getId(), 0);

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.setType("message/rfc822");
            String interactEmail = app.getCurrentStationStudioEmail();
            if (interactEmail == null) {
                interactEmail = "studio@station.example";
            }
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{interactEmail});

            try {
                startActivity(Intent.createChooser(emailIntent, "Send Mail"));
            } catch (android.content.ActivityNotFoundException ex) {
                // When no app can handle the chooser, ActivityNotFoundException is caught and a
                // language-string toast is shown.
                Toast.makeText(getLifecycleActivity(), app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public View.OnClickListener onCarModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onCarModeClickListener()");
            AnalyticsManager.getInstance().sendEvent("settings", "car mode", null, 0);
            final Intent intent = new Intent(getLifecycleActivity(), CarModeActivity.class);
            // Opens the car mode screen for a result, using request code 1238.
            startActivityForResult(intent, 1238);
        }
    };

    public View.OnClickListener onSleepTimerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Hands the sleep timer to the host activity, which must be a ListenActivity for the
            // cast below.
            Log.d("onSleepTimerClickListener()");
            AnalyticsManager.getInstance().sendEvent("settings", "sleep timer", null, 0);
            ((ListenActivity) getLifecycleActivity()).startSleepTimerActivity();
        }
    };

    public View.OnClickListener onSupportGuideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("onSupportGuideClickListener()");

            final BrowserNoAuthFragment fragment = BrowserNoAuthFragment.newInstance();
            // The app-specific supportGuideUrl wins over the "all" default; both are read from
            // globalConfigFeed.
            final String defaultSupportGuideUrl = app.globalConfigFeed.getValue("all", "supportGuideUrl");
            fragment.setUrl(app.globalConfigFeed.hasValue(app.appId, "supportGuideUrl") ? app.globalConfigFeed.getValue(app.appId, "supportGuideUrl") : defaultSupportGuideUrl);
            fragment.setTitle(app.getLanguageString("settings_support_guide"));
            addFragmentOnTopWithFade(fragment, true);

        }
    };

    public View.OnClickListener onPremiumSupportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("onPremiumSupportClickListener()");

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The subject is the app name followed directly by "Premium". The body is the same
            // diagnostic text as the feedback email.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "Premium");
            emailIntent.putExtra(Intent.EXTRA_TEXT, getFeedbackMessage());
            emailIntent.setType("message/rfc822");
            // Recipient priority is the app-specific premiumEmail, then the "all" value, then a
            // fixed address when both are missing.
            String premiumEmail = app.globalConfigFeed.getValue("all", "premiumEmail");
            if (app.globalConfigFeed.hasValue(app.appId, "premiumEmail")) {
                premiumEmail = app.globalConfigFeed.getValue(app.appId, "premiumEmail");
            }
            if (premiumEmail == null) {
                premiumEmail = "premium@support.example";
            }
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{premiumEmail});

            try {
                startActivity(Intent.createChooser(emailIntent, "Send Mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getLifecycleActivity(),
                        app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public View.OnClickListener onLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("onLoginClickListener()");
            final Intent intent = new Intent(getLifecycleActivity(), LoginActivity.class);
            // Marks the login as started from settings, and uses request code 1234, the same code
            // the Alexa login path uses.
            intent.putExtra("fromSettings", true);
            startActivityForResult(intent, 1234);
        }
    };

    public View.OnClickListener onLogoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("onLogoutClickListener()");
            final MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.init(app.getLanguageString("settings_logout_dialog_title"), app.getLanguageString("settings_logout_dialog_message"), true, 5);
            // The listener is set right after show. Confirming the dialog calls
            // onDialogPositiveClick, and cancelling calls the empty negative handler.
            dialog.show(getChildFragmentManager(), "LogoutCheckDialog");
            dialog.setListener(SettingsFragment.this);
        }
    };

    public View.OnClickListener onPreferencesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String prefsUrl = null;
            // The preferences URL is keyed by the base app id. Without it, a default is chosen by
            // package name: the absolute default for com.android.abr, and the bauer default for
            // every other package.
            if (app.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "appPreferencesUrl")) {
                prefsUrl = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "appPreferencesUrl");
            } else {
                // no app specific url, so pick the default url by package name
                if (app.getPackageName().equals("com.android.abr")) {
                    prefsUrl = app.globalConfigFeed.getValue("all", "absolutePreferencesUrl");
                } else {
                    prefsUrl = app.globalConfigFeed.getValue("all", "bauerPreferencesUrl");
                }
            }
            // A null or non-http URL makes the click do nothing.
            if (prefsUrl != null && prefsUrl.startsWith("http")) {
                final BrowserFragment fragment = BrowserFragment.newInstance();
                fragment.setUrl(prefsUrl);
                fragment.setTitle(app.getLanguageString("settings_account_preferences"));
                addFragmentOnTopWithFade(fragment, true);
            }
        }
    };

    public View.OnClickListener onTermsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The terms URL is read and checked again when tapped; a value not starting with
            // "http" makes the click do nothing.
            final String prefsUrl = app.getTermsUrl();
            if (prefsUrl != null && prefsUrl.startsWith("http")) {
                final BrowserFragment fragment = BrowserFragment.newInstance();
                fragment.setUrl(prefsUrl);
                fragment.setTitle(app.getLanguageString("settings_account_terms"));
                addFragmentOnTopWithFade(fragment, true);
            }
        }
    };

    public View.OnClickListener onAmazonLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // account is already linked
            if (AlexaAccountManager.getInstance().STATUS == 0) {
                // An already-linked account (STATUS 0) ignores clicks; the button is also disabled
                // in that state.
                return;
            }
            // A logged-in user goes straight to the Alexa app-to-app intent. Otherwise, login
            // opens first with an explanation text, under request code 1234.
            if (app.isUserLoggedIn()) {
                startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(getContext()));
            } else {
                final Intent intent = new Intent(getLifecycleActivity(), LoginActivity.class);
                intent.putExtra("fromSettings", true);
                intent.putExtra("alexaReasonText", app.getLanguageString("alexa_user_login_reason_message"));
                startActivityForResult(intent, 1234);
            }
        }
    };

    public View.OnClickListener onPrivacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Same pattern as terms: the privacy URL is checked at click time and opened in a
            // BrowserFragment only if it starts with "http".
            final String privUrl = app.getPrivacyUrl();
            if (privUrl != null && privUrl.startsWith("http")) {
                android.util.Log.d("IMD", "url: " + privUrl);
                final BrowserFragment fragment = BrowserFragment.newInstance();
                fragment.setUrl(privUrl);
                fragment.setTitle(app.getLanguageString("settings_account_privacy"));
                addFragmentOnTopWithFade(fragment, true);
            }
        }
    };

    public View.OnClickListener onNielsenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Opens the Nielsen opt-out page only when its URL starts with "http"; otherwise the
            // click does nothing.
            final String nielsenUrl = app.getNielsenOptOutUrl();
            if (nielsenUrl != null && nielsenUrl.startsWith("http")) {
                android.util.Log.d("IMD", "url: " + nielsenUrl);
                final BrowserFragment fragment = BrowserFragment.newInstance();
                fragment.setUrl(nielsenUrl);
                fragment.setTitle(app.getLanguageString("settings_general_nielsen"));
                addFragmentOnTopWithFade(fragment, true);
            }
        }
    };

    public View.OnClickListener onRateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Rating is handled by the app object, which receives the host activity.
            app.rateThisApp(getLifecycleActivity());
        }
    };

    public View.OnClickListener onFeedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The subject has its platform and app name tokens filled in, and the body carries the
            // diagnostic text from getFeedbackMessage.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getFeedbackSubject());
            emailIntent.putExtra(Intent.EXTRA_TEXT, getFeedbackMessage());
            emailIntent.setType("message/rfc822");
            // If there is no current station or it has no feedback email attribute, the fixed
            // address is used.
            String feedbackEmail = app.currentStation != null ? app.currentStation.getAttribute("feedbackEmail") : null;
            if (feedbackEmail == null) {
                feedbackEmail = "studio@station.example";
            }
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});

            try {
                startActivity(Intent.createChooser(emailIntent, "Send Mail"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getLifecycleActivity(),
                        app.getLanguageString("no_email_app_text"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("onStationButtonListener()");
            // The clicked view's tag must hold a StationItem. Its id goes to analytics, and the
            // station is passed to the host ListenActivity's region screen.
            final StationItem station = (StationItem) v.getTag();
            Log.d("station: " + station.toString());

            AnalyticsManager.getInstance().sendEvent("settings", "region selection", station.getId(), 0);

            ((ListenActivity) getLifecycleActivity()).startRegionActivity(station, true);
        }
    };

    public View.OnClickListener onPrivacyPreferencesButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("onPrivacyPreferencesButtonListener()");
            // Opens Sourcepoint's privacy manager; the button calling this is shown only when
            // SourcepointManager is enabled.
            SourcepointManager.getInstance().loadPrivacyManager();
        }
    };

    public OnCheckedChangeListener onStagingListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // The flag is saved immediately, but as the toast says, the API switch only applies
            // after a cold restart.
            if (isChecked) {
                app.settings.set("staging", true);
            } else {
                app.settings.set("staging", false);
            }
            app.settings.save();
            Toast.makeText(getContext(), "The app needs a cold restart to update the API...", Toast.LENGTH_LONG).show();
        }
    };

    public View.OnClickListener onPremiumListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("onPremiumListener()");
            AnalyticsManager.getInstance().sendEvent("premium_source", "settings promo", null, 1);
            // Logs analytics under the "premium_source" category with value 1, then opens the
            // premium dialog with argument 0.
            showPremiumDialog(0);
        }
    };

    public View.OnClickListener onPremiumSubscriptionListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("onPremiumSubscriptionListener()");
            // open the subscription page
            try {
                // The subscription URL template comes from the "all" config, with #SKU# replaced
                // by the RevenueCat premium SKU and #PACKAGE# by this app's package name. Only
                // ActivityNotFoundException is caught, and it is then ignored.
                String premiumCancelUrl = app.globalConfigFeed.getValue("all", "premiumSubscriptionUrl");
                premiumCancelUrl = premiumCancelUrl.replace("#SKU#", RevenueCatManager.getInstance().getPremiumSku());
                premiumCancelUrl = premiumCancelUrl.replace("#PACKAGE#", app.getPackageName());
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(premiumCancelUrl));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
            }
        }
    };

    // OnAlexaAppToAppListener

    @Override
    public void onAlexaLinkSuccess() {
        // The callback may come from another thread, so the UI work is posted with runOnUiThread;
        // if the fragment is detached, nothing happens. The result is the linked state: loader
        // hidden, check mark shown, and the button disabled with the linked text.
        final Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAmazonLoading(false, true);
                    rootView.findViewById(R.id.btnAmazonAccountLink).setEnabled(false);
                    rootView.findViewById(R.id.imgAmazonLinked).setVisibility(View.VISIBLE);
                    ((Button) rootView.findViewById(R.id.btnAmazonAccountLink)).setText(app.getLanguageString("settings_button_account_alexa_is_linked"));
                }
            });
        }
    }

    @Override
    public void onAlexaLinkFailure(Exception e) {
        // Posted to the UI thread like the success path. The loader and check mark are hidden, and
        // a dialog shows the failure title with an empty message. No listener is set on this
        // dialog, so its buttons do not reach onDialogPositiveClick.
        final Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAmazonLoading(false, false);

                    final MessageDialogFragment dialog = new MessageDialogFragment();
                    dialog.init(app.getLanguageString("alexa_account_linking_failed"), "", false, 5);
                    dialog.show(getChildFragmentManager(), "AlexLinkFailureDialog");
                }
            });
        }
    }

    /**
     * Returns quietly when no view exists. The progress indicator follows loading, and the check
     * mark is visible only when success is true; otherwise it is set to GONE.
     */
    private void setAmazonLoading(boolean loading, boolean success) {
        if (rootView == null) {
            return;
        }
        if (loading) {
            rootView.findViewById(R.id.prgAmazonLoading).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.prgAmazonLoading).setVisibility(View.GONE);
        }
        if (success) {
            rootView.findViewById(R.id.imgAmazonLinked).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.imgAmazonLinked).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAlexaLinkLoading() {
        // Called directly, without runOnUiThread, unlike the success and failure callbacks. Shows
        // the loader and hides the check mark.
        setAmazonLoading(true, false);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only the premium status feed is handled; other observables are ignored. It deregisters
        // at once, so each onResume registration yields a single redraw. The try block only logs
        // the status item; any exception there, such as one from a null item, is logged and the
        // redraw below still runs.
        if (observable == app.initFeed.premiumStatusFeed) {
            app.initFeed.premiumStatusFeed.deleteObserver(SettingsFragment.this);
            android.util.Log.d("SUB", "observable == premiumStatusFeed");
            try {
                final PremiumStatusItem premiumStatusItem = app.initFeed.premiumStatusFeed.getPremiumStatusItem();
                android.util.Log.d("SUB", "premiumStatusItem: " + premiumStatusItem.toString());
            } catch (Exception e) {
                android.util.Log.e("SUB", "Exception: " + e.getMessage());
                e.printStackTrace();
            }
            // The redraw touches views, so it is posted to the UI thread, and only while the
            // fragment is attached to an activity.
            if (getLifecycleActivity() != null) {
                getLifecycleActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePremiumButtons();
                    }
                });
            }
        }
    }
}
