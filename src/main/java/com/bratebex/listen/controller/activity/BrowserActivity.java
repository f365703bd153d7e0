/*
 * Shows either a remote page or an HTML string in a WebView, chosen by the launching Intent's
 * extras. A "url" extra is loaded with an APP_VIEW header and, when present, the app's
 * authorization token. An "html" extra is rendered locally with a JavaScript bridge that can close
 * the activity. Links tapped in a page are reloaded in place or handed to URIManager as an Intent.
 * The lifecycle overrides pause and resume the WebView and finally tear it down, while the static
 * currentWebsiteURL feeds the header host check and the open-externally actions.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bratebex.listen.R;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.JSInterface;
import com.bratebex.listen.utils.OnCloseFullScreenListener;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.URIManager;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends ListenActivity {
	private Toolbar tlbMain;

	protected WebView webView = null;

	protected boolean loadWithUrl = true;
	protected String html = null;
	/**
	 * This field is static, so it holds the most recently opened URL across instances.
	 * isOpenedHost reads it because that method is static.
	 */
	protected static String currentWebsiteURL;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);

		// Returning here leaves webView null, and every later lifecycle method checks for that
		// before touching it.
		if (app == null || !app.frameworkInitialised) return;

		findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

		// get the url from the intent
		final Bundle extras = getIntent().getExtras();

		// set the view
		if (extras != null) {
			// A missing "showControls" extra reads as false, which hides the controls.
			findViewById(R.id.lytControls).setVisibility(extras.getBoolean("showControls") == true ? View.VISIBLE : View.GONE);
			String title = "";
			if (extras.containsKey("title")) title = extras.getString("title");
			initToolbar(title);
			// The #TITLE# placeholder in the localised string is replaced by the title extra, or
			// by an empty string when none was given.
			setTitle(listenApp.getLanguageString("access_web_page").replace("#TITLE#", title));

			/*
			 * Enable remote debugging via chrome://inspect if we're running a
			 * debug build.
			 */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				Log.d("AUTH Enable WebView debugging");
				WebView.setWebContentsDebuggingEnabled(true);
			}

			webView = (WebView) findViewById(R.id.webPage);

			// The URL branch wins when both "url" and "html" are supplied. If neither is present,
			// the WebView is configured but never loaded.
			currentWebsiteURL = extras.getString("url");
			if (currentWebsiteURL != null) {
				// set the progress bar and web view
				webView.setVerticalScrollbarOverlay(true);
				// The spinner shows the load percentage until it reaches 100, then it is hidden.
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(final WebView view, final int progress) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final ProgressBar progressBar = (ProgressBar) findViewById(R.id.prgLoading);
								if (progress < 100) {
									progressBar.setVisibility(View.VISIBLE);
									progressBar.setProgress(progress);
								} else {
									progressBar.setVisibility(View.GONE);
								}
							}
						});
					}
				});
				// Taps give the WebView focus so that page inputs can take keyboard input.
				// Returning false lets the WebView still handle the touch itself.
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_DOWN:
							if (!v.hasFocus()) v.requestFocus();
							break;
						}
						return false;
					}
				});
				final WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDomStorageEnabled(true);

				if (extras != null && extras.getString("user_agent") != null) {
					webSettings.setUserAgentString(extras.getString("user_agent"));
				}
				
				webView.setWebViewClient(new MyWebViewClient());
				// Every load is marked with APP_VIEW. The token is attached here without a host
				// check, because this is the page that was asked for.
				Map<String, String> map = new HashMap<String, String>();
				map.put("APP_VIEW", "true");
				final String authorizationToken = BrowserActivity.this.listenApp.getAuthorizationToken();
				if (authorizationToken != null) {
					Log.d("AUTH Adding Authorization header");
					map.put("Authorization", authorizationToken);
				}
				webView.loadUrl(currentWebsiteURL, map);

				AnalyticsManager.getInstance().sendPageView("/web/?url=", currentWebsiteURL);
			} else if (extras.getString("html") != null) {
				// Local HTML has no progress to show, so the spinner is hidden and the view is
				// shown at once.
				findViewById(R.id.prgLoading).setVisibility(View.GONE);
				webView.setVerticalScrollbarOverlay(true);
				webView.setVisibility(View.VISIBLE);
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(final WebView view, final int progress) {
						if (progress >= 100) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					}
				});

				// close the activity when the page asks to close the panel
				final JSInterface jsi = new JSInterface();
				// The page calls this through the "jsinterface" object. finish is posted to the UI
				// thread because bridge callbacks can arrive on another thread.
				jsi.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
					@Override
					public void onClosePanel() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				});

				final WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setLoadWithOverviewMode(true);
				webView.addJavascriptInterface(jsi, "jsinterface");
				webView.setWebViewClient(new FullScreenWebViewClient());

				html = extras.getString("html");
				// A placeholder base URL is passed so that the HTML loads as data and not from a
				// network origin.
				webView.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");
				loadWithUrl = false;
			}
		}

		final ProgressBar prgLoading = (ProgressBar)findViewById(R.id.prgLoading);
		if (prgLoading != null) {
			// Tints the indeterminate spinner with the current station colour, whichever branch
			// ran.
			prgLoading.getIndeterminateDrawable().setColorFilter(listenApp.getCurrentStationColor(), PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before the superclass runs its own teardown.
		destroyWebView();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Errors from the WebView are printed and swallowed, so the activity resume still runs.
		try {
			if (webView != null) {
				webView.resumeTimers();
				webView.onResume();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			if (webView != null) {
				webView.pauseTimers();
				webView.onPause();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * The order matters: the page is blanked and paused, then its children and cache are cleared,
	 * then its timers are paused before destroy. Setting the field to null makes later calls do
	 * nothing.
	 */
	public void destroyWebView() {
		try {
			if (webView != null) {
				webView.clearHistory();

				// Loading a blank page is optional, but will ensure that the
				// WebView isn't doing anything when you destroy it.
				webView.loadUrl("about:blank");

				webView.onPause();
				webView.removeAllViews();

				webView.destroyDrawingCache();
				// NOTE: This pauses JavaScript execution for ALL WebViews,
				// do not use if you have other WebViews still alive.
				// If you create another WebView after calling this,
				// make sure to call resumeTimers().
				webView.pauseTimers();
				webView.destroy();
				webView = null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back always goes to close() instead of navigating back through the WebView history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient {
		
		/**
		 * Any URL containing "http" is reloaded in this WebView with the APP_VIEW header. The
		 * token is added only when the host matches the page first opened. Any other URL becomes
		 * an Intent with "%20" turned into spaces, and launch failures are ignored. Returning true
		 * stops the WebView from loading the URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (listenApp != null) {
				if (url.contains("http")) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("APP_VIEW", "true");
					final String authorizationToken = BrowserActivity.this.listenApp.getAuthorizationToken();
					if (authorizationToken != null && isOpenedHost(url)) {
						Log.d("AUTH Adding Authorization header");
						map.put("Authorization", authorizationToken);
					}
					view.loadUrl(url, map);
				} else {
					final Intent intent = URIManager.actionURI(url.replace("%20", " "), null, null);
					if (intent != null) {
						try {
							BrowserActivity.this.startActivityForResult(intent, 2);
						} catch (final Exception e) {
						}
					}
				}
			}
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			
		}
	}

	/**
	 * Compares only hosts and ignores case, so the scheme, port and path do not matter. A URL that
	 * cannot be parsed, or that has no host, gives false.
	 */
	private static boolean isOpenedHost(final String url) {
		if (url == null || currentWebsiteURL == null) return false;
		final String host = android.net.Uri.parse(url).getHost();
		final String openedHost = android.net.Uri.parse(currentWebsiteURL).getHost();
		return host != null && host.equalsIgnoreCase(openedHost);
	}

	/**
	 * The HTML view never navigates inside the WebView. Every link is sent to URIManager, and a
	 * null Intent just swallows the tap.
	 */
	private class FullScreenWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.e("shouldOverrideUrlLoading(" + url + ")");
			final String ccURL = url.replace("%20", " ");
			final Intent i = URIManager.actionURI(ccURL, null, null);
			if (i == null) {
				return true;
			}
			try {
				startActivityForResult(i, 2);
			} catch (final Exception e) {
			}
			return true;
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
			Log.e("onLoadResource(" + url + ")");
			super.onLoadResource(view, url);
		}

	}

	//region Toolbar
	private void initToolbar(String title)
	{
		android.util.Log.d("IMD", "initToolbar(" + title + ")");
		tlbMain = (Toolbar) findViewById(R.id.tlbMain);
		tlbMain.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
		setSupportActionBar(tlbMain);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView txtToolbar = (TextView) findViewById(R.id.txtToolbar);
		txtToolbar.setText(title);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Log.d("CC onCreateOptionsMenu()");

		menu.clear();

		getMenuInflater().inflate(R.menu.browser_menu, menu);

		initCastButton(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int id = menuItem.getItemId();

		// The toolbar's up arrow finishes the activity.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		switch (id) {
			case R.id.menOpenExternal:
				// Opens the first URL in an external viewer. It does nothing when the content came
				// from the "html" extra, since currentWebsiteURL is then null.
				if (currentWebsiteURL != null) startActivity(new Intent("android.intent.action.VIEW", android.net.Uri.parse(currentWebsiteURL)));
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}
	//endregion

	public void onCloseButtonListener(final View v) {
		close();
	}

	public void onOpenExternalButtonListener(final View v) {
		if (currentWebsiteURL != null) startActivity(new Intent("android.intent.action.VIEW", android.net.Uri.parse(currentWebsiteURL)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a launched activity returns, the browser closes itself if the WebView has no
		// loaded original URL.
		if (webView.getOriginalUrl() == null)
		{
			finish();
		}		
	}

	@Override
	protected void tint() {
		Log.d("tint()");
		
		final Intent intent = getIntent();
		// An "appTint" extra that is missing defaults to true and skips tinting. Only an explicit
		// false runs the superclass tint.
		if (intent.getBooleanExtra("appTint", true)) return;
		
		super.tint();
	}
}
