/*
 * Collects an email address, checks it locally, and asks a server feed whether an account already
 * exists for it, then opens the password login screen or the account setup screen. onCreate builds
 * the screen from intent extras, which pick the info text, whether the skip button shows, and
 * whether Alexa linking is requested. Text changes recolour the continue button. Tapping continue,
 * or the keyboard's next action, validates the email and calls startFeeds, which creates a
 * VerifyFeed observed by this activity. update then routes on the feed's result. On destroy, audio
 * preview and on-demand playback state is resumed or stopped.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.VerifyFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvolia.framework.chromecast.AimChromecast;

import java.util.Observable;

public class LoginActivity extends ListenActivity {

	/**
	 * Tag for the android.util.Log calls; the framework Log calls take no tag.
	 */
	private static final String TAG = "LoginActivity";

	// ***** STATE VARS
	private EditText edtEmail;
	/**
	 * Assigned only in onCreate when the framework is initialised, which is why the text watcher
	 * null-checks it.
	 */
	private CardView btnContinue;
	/**
	 * Becomes true only in the Alexa branch of onCreate and is passed on to whichever screen
	 * update opens.
	 */
	private Boolean linkAlexa = false;

	// ***** FEEDS
	private VerifyFeed verifyFeed;
	// PRIVATE LISTENERS
	private View.OnClickListener onContinueButtonListener = new View.OnClickListener() {
		// The view argument is never read, which lets the editor action listener call this with
		// null.
		@Override
		public void onClick(View view) {
			Log.d(TAG, "onContinueButtonListener()");
			edtEmail = (EditText) findViewById(R.id.edtEmail);
			Log.d(TAG, "edtEmail: " + edtEmail);
			if (edtEmail != null) {
				if (edtEmail.length() == 0) {
					Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_empty_warning"), Toast.LENGTH_SHORT).show();
				} else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches()) {
					Toast.makeText(thisActivity, listenApp.getLanguageString("login_enter_email_valid_warning"), Toast.LENGTH_SHORT).show();
				} else {
					startFeeds(edtEmail.getText().toString());
				}
			}
		}
	};
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (btnContinue != null) {
				if (android.util.Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
					btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
				} else {
					btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the next action submits the form; any other action returns false so the system
			// handles it as usual.
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				onContinueButtonListener.onClick(null);
				handled = true;
			}
			return handled;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		com.renvolia.framework.utils.Log.d("LOGINREQ onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// ***** FRAMEWORK CHECKS
		if (app != null && app.frameworkInitialised) {
			// ***** ROOT
			findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
			setTitle(listenApp.getLanguageString("access_login_page"));
			AnalyticsManager.getInstance().sendPageView("/login/");

			// ***** EDITTEXT
			this.edtEmail = (EditText) findViewById(R.id.edtEmail);
			this.edtEmail.setOnEditorActionListener(actionListener);
			edtEmail.setContentDescription(listenApp.getLanguageString("access_login_email_edit"));
			this.edtEmail.addTextChangedListener(textWatcher);

			// ***** BUTTON
			this.btnContinue = (CardView) findViewById(R.id.btnContinue);
			// Starts in the disabled colours because the field starts empty; the text watcher
			// changes them from here on.
			this.btnContinue.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
			((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());

			// ***** LOGO
			// ***** LOGO IMG
			ImageView imgView = (ImageView) findViewById(R.id.imgLogo);
			// If the Glide load throws, the logo is cleared instead of the activity failing.
			try {
				GlideApp.with(thisActivity)
						.load(listenApp.getSplashLogoUrl())
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(imgView);
			} catch (Exception e) {
				imgView.setImageBitmap(null);
			}

			// ***** INFO
			String appName = app.config.getValue("text", "appName");
			// The info text is chosen in this order, with the first match winning: audio preview
			// text, incentive text, Alexa reason text, premium flow, event flow, server incentive
			// text, then a default. Each extra text has #APP_NAME# replaced with the configured
			// app name.
			if (getIntent().hasExtra("audioPreviewIncentiveText")) {
				((TextView) findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("audioPreviewIncentiveText").replace("#APP_NAME#", appName));
			} else if (getIntent().hasExtra("incentiveText") && getIntent().getStringExtra("incentiveText") != null) {
				((TextView) findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("incentiveText").replace("#APP_NAME#", appName));
			} else if (getIntent().hasExtra("alexaReasonText") && getIntent().getStringExtra("alexaReasonText") != null) {
				((TextView) findViewById(R.id.txtLoginInfo)).setText(getIntent().getStringExtra("alexaReasonText").replace("#APP_NAME#", appName));
				// This is the only place linkAlexa is set.
				linkAlexa = true;
			} else if (getIntent().getBooleanExtra("showPremiumFlow", false)) {
				String text = listenApp.getLanguageString("login_premium_info");
				text = text.replace("#BRAND#", listenApp.getBrandName());
				((TextView) findViewById(R.id.txtLoginInfo)).setText(text);
				((TextView) findViewById(R.id.txtPremiumAccount)).setText(listenApp.getLanguageString("login_premium_account"));
				((TextView) findViewById(R.id.txtPremiumPremium)).setText(listenApp.getLanguageString("login_premium_premium"));
				((ImageView) findViewById(R.id.imgPremiumAccountIcon)).setColorFilter(app.getResources().getColor(R.color.white));
				ColorMatrix matrix = new ColorMatrix();
				// A saturation of 0 turns the premium icon greyscale while the account icon is
				// tinted white.
				matrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				((ImageView) findViewById(R.id.imgPremiumPremiumIcon)).setColorFilter(filter);
				findViewById(R.id.lytPremium).setVisibility(View.VISIBLE);

			} else if (getIntent().getBooleanExtra("showEventFlow", false)) {
				String text = listenApp.getLanguageString("login_video_event_info");
				text = text.replace("#BRAND#", listenApp.getBrandName());
				((TextView) findViewById(R.id.txtLoginInfo)).setText(text);
				((TextView) findViewById(R.id.txtPremiumAccount)).setText(listenApp.getLanguageString("login_video_event_account"));
				((TextView) findViewById(R.id.txtPremiumPremium)).setText(listenApp.getLanguageString("login_video_event_events"));
				((ImageView) findViewById(R.id.imgPremiumAccountIcon)).setColorFilter(app.getResources().getColor(R.color.white));
				((ImageView) findViewById(R.id.imgPremiumPremiumIcon)).setImageResource(R.drawable.login_events);
				((ImageView) findViewById(R.id.imgPremiumAccountIcon)).setColorFilter(app.getResources().getColor(R.color.white));
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);
				ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				findViewById(R.id.lytPremium).setVisibility(View.VISIBLE);

			} else if (listenApp.initFeed.settingsItem.appIncentiveText != null && listenApp.initFeed.settingsItem.appIncentiveText.length() > 0) {
				((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.initFeed.settingsItem.appIncentiveText);
			} else {
				// Picks the wording by whether the app name starts with a vowel: "Amber" uses
				// login_info1 and "Radio" uses login_info2.
				if (isVowel(appName.charAt(0))) {
					((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info1").replace("#APP_NAME#", appName));
				} else {
					((TextView) findViewById(R.id.txtLoginInfo)).setText(listenApp.getLanguageString("login_info2").replace("#APP_NAME#", appName));
				}
			}

			// ***** HEADING TITLE
			if (getIntent().getBooleanExtra("fromStation", false)) {
				// When opened from a station, login cannot be skipped: the skip button is hidden
				// and the heading is shown.
				com.renvolia.framework.utils.Log.d("LOG fromStation");
				findViewById(R.id.btnSkip).setVisibility(View.GONE);
				findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
				setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
			} else if (getIntent().getBooleanExtra("fromSettings", false) && !getIntent().hasExtra("incentiveText")) {
				// The same no-skip layout applies from settings, but not when an incentive text
				// was passed.
				com.renvolia.framework.utils.Log.d("LOG fromSettings");
				findViewById(R.id.btnSkip).setVisibility(View.GONE);
				findViewById(R.id.lytHeading).setVisibility(View.VISIBLE);
				setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
			} else {
				findViewById(R.id.lytHeading).setVisibility(View.GONE);
				// Otherwise the heading is hidden, and skip is removed only when the server
				// settings make login enabled.
				if (listenApp.initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED) {
					com.renvolia.framework.utils.Log.d("appLoginType: enabled");
					findViewById(R.id.btnSkip).setVisibility(View.GONE);
					setTitle(listenApp.getLanguageString("access_login_no_skip_page"));
				}
			}
			findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("login_continue_button", "access_suffix_button"));
			((TextView) findViewById(R.id.txtHeadingTitle)).setText(null);

			// ***** EMAIL TITLE
			((TextView) findViewById(R.id.txtEmail)).setText(listenApp.getLanguageString("login_email_label"));

			// ***** BUTTON TITLE
			((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("login_continue_button"));
			findViewById(R.id.lytButton).setOnClickListener(onContinueButtonListener);

			// ***** SKIP TITLE
			((Button) findViewById(R.id.btnSkip)).setText(listenApp.getLanguageString("login_skip_button"));

			// ***** HEADING CONTENT DESCRIPTIONS
			try {
				// The empty catch keeps a failed lookup here from stopping the rest of onCreate.
				findViewById(R.id.btnBack).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));
			} catch (Exception e) {
			}

			// do we need to set region yet?
			StationItem station = listenApp.getDefaultStation();
			// If the default station has several locations and none has been chosen yet, the
			// region screen opens straight away over login.
			if (station != null && station.hasMultipleLocations()) {
				// not yet been set by user
				if (!station.isLocationSet()) {
					startRegionActivity(station, false);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is set up again on every resume, not only on create.
		onActionBarInit();
	}

	@Override
	public void onDestroy() {
		// Exceptions are swallowed so that super.onDestroy always runs.
		try {
			if (listenApp != null) {
				if (AimChromecast.getInstance().isConnected()) {
					// The pending flag is cleared before restarting playback, so a later destroy
					// does not restart it again.
					if (listenApp.pendingAudioPreviewLogin) {
						listenApp.pendingAudioPreviewLogin = false;
						listenApp.restartAudibleOnDemand(listenApp.pendingAudioPreviewPlaylistIdx, !listenApp.isAudioPreviewEnabled());
					}
				} else {
					// Without a cast connection, the preview message stops, and paused on-demand
					// audio is toggled back only when audio preview is disabled.
					listenApp.stopAudioPreviewAudioMessage();
					if (listenApp.isOnDemandPaused() && !listenApp.isAudioPreviewEnabled()) {
						listenApp.pauseResumeOnDemand();
					}
				}
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: { // home button has been pressed
				// Clears the station stored for after login, so leaving by home carries no station
				// forward.
				listenApp.postLoginStation = null;
				finish();
				break;
			}
		}
		// Returns true for every item, including ones the switch does not handle.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back broadcasts a clear-stack action unless the screen came from settings. The key
			// still goes to super, so normal back handling follows.
			if (!getIntent().getBooleanExtra("fromSettings", false)) {
				Intent i = new Intent();
				i.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
				sendBroadcast(i);
			}
			listenApp.postLoginStation = null;
		}
		return super.onKeyDown(keyCode, evt);
	}

	public void onBackButtonListener(View v) {
		// Unlike home and back, this does not clear postLoginStation.
		finish();
	}

	public void onSkipButtonListener(View v) {
		AnalyticsManager.getInstance().sendEvent("login", "skipped", null, 0L);
		// From a station, skip just returns to the previous screen. Otherwise the main activity is
		// brought forward; REORDER_TO_FRONT reuses an existing instance instead of stacking a new
		// one.
		if (getIntent().getBooleanExtra("fromStation", false)) {
			finish();
		} else {
			Intent i = new Intent(thisActivity, listenApp.getMainActivityClass());
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		// Only results from the current verify feed are routed here; everything else is left to
		// the parent's update.
		if (observable == verifyFeed) {
			Log.d(TAG, "observable == verifyFeed");
			try {
				// If data is null, unboxing in the if throws NullPointerException, and a
				// non-Boolean causes a ClassCastException. Either one lands in the catch, which
				// opens account setup.
				Boolean accountExists = (Boolean) data;
				// user has email in database (go to login password screen)
				if (accountExists) {
					Intent i = new Intent(thisActivity, LoginPasswordActivity.class);
					// The email is read from the field when the response arrives, not when the
					// request was sent.
					i.putExtra("email", edtEmail.getText().toString());
					i.putExtra("linkAlexa", linkAlexa);
					i.putExtra("showEventFlow", getIntent().getBooleanExtra("showEventFlow", false));
					startActivity(i);
				}
				// user does not have email in database (go to register password screen)
				else {
					Intent i = new Intent(thisActivity, AccountSetupActivity.class);
					i.putExtra("email", edtEmail.getText().toString());
					i.putExtra("linkAlexa", linkAlexa);
					i.putExtra("showEventFlow", getIntent().getBooleanExtra("showEventFlow", false));
					startActivity(i);
				}
			} catch (Exception e) {
				Log.d(TAG, "Exception: " + e.getMessage());
				Intent i = new Intent(thisActivity, AccountSetupActivity.class);
				i.putExtra("email", edtEmail.getText().toString());
				i.putExtra("linkAlexa", linkAlexa);
				i.putExtra("showEventFlow", getIntent().getBooleanExtra("showEventFlow", false));
				startActivity(i);
			}
		}
	}

	private void startFeeds(String email) {
		Log.d(TAG, "startFeeds(" + email + ")");
		// Each submission creates a fresh feed, and update compares against this latest instance.
		verifyFeed = new VerifyFeed();
		verifyFeed.addObserver(thisActivity);
		verifyFeed.setUpdateInterval(-1); // one hit only
		// A single load error stops the feed from retrying.
		verifyFeed.setMaxLoadErrors(1);
		verifyFeed.setUrl(APIManager.getVerifyUrl(email));
		Log.d(TAG, "verifyUrl: " + APIManager.getVerifyUrl(email));
		verifyFeed.startFeed();
	}

	private boolean isVowel(char c) {
		// Only unaccented ASCII vowels count, in either case, so "É" returns false.
		return ("AEIOUaeiou".indexOf(c) != -1);
	}

	@Override
	protected void tint() {
		com.renvolia.framework.utils.Log.d("tint()");
		// do nothing
	}

}
