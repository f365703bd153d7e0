/*
 * Shows a web page or an HTML string inside the app, with a header that has close and
 * open-externally buttons. Callers configure it through the setters before the view is created,
 * because onCreateView reads those fields. In URL mode, MyWebViewClient sends every navigation
 * through loadPage (APP_VIEW and Authorization headers), a plain loadUrl, the login flow, or an
 * intent. A login started from a page ends in onActivityResult, which loads the remembered
 * redirect URL. In HTML mode, a JS interface can close the fragment and FullScreenWebViewClient
 * turns every link into an intent. The lifecycle methods pause, resume and finally tear down the
 * WebView.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.JSInterface;
import com.bratebex.listen.utils.OnCloseFullScreenListener;
import com.renvolia.framework.utils.URIManager;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BrowserFragment extends ListenFragment {

    protected WebView webView = null;

    /**
     * Set to false once HTML content has been loaded instead of a URL.
     */
    protected boolean loadWithUrl = true;

    protected String title = null, html = null, url = null, userAgent = null;
    /**
     * The value -1 means the header keeps the background color from its layout.
     */
    protected int headerColor = -1;

    /**
     * Static, so it is shared by all instances: it holds the URL of the most recently created
     * URL-mode fragment and is read through getCurrentWebsiteURL.
     */
    protected static String currentWebsiteURL = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BrowserFragment.
     */
    public static BrowserFragment newInstance() {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BrowserFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browser, container, false);
        // A null title becomes empty so that the toolbar text always gets a string.
        if (title == null) {
            title = "";
        }
        rootView.setBackgroundColor(app.getAppBackgroundColor());
        app.sendAccessibilityEvent(app.getLanguageString("access_web_page".replace("#TITLE#", title)));

        Log.d("STA", "headerColor: " + headerColor);
        if (headerColor != -1) {
            rootView.findViewById(R.id.lytHeader).setBackgroundColor(headerColor);
        }

        updateToolbarText(title);
        ((ImageButton) rootView.findViewById(R.id.btnClose)).setOnClickListener(onCloseButtonListener);
        ((ImageButton) rootView.findViewById(R.id.btnClose)).setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));
        ((ImageButton) rootView.findViewById(R.id.btnOpenExternal)).setOnClickListener(onOpenExternalButtonListener);

        webView = (WebView) rootView.findViewById(R.id.webPage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView remote debugging is switched on only for debuggable builds on KitKat or
            // later.
            if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                com.renvolia.framework.utils.Log.d("AUTH Enable WebView debugging");
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // A URL takes priority over HTML. If neither is set, the WebView gets no content, and the
        // progress bar keeps its layout state apart from the tint.
        if (url != null) {
            currentWebsiteURL = url;

            webView.setVerticalScrollbarOverlay(true);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    // Progress callbacks are skipped while there is no root view to hold the
                    // progress bar.
                    if (rootView != null) {
                        final ProgressBar prgLoading = (ProgressBar) rootView.findViewById(R.id.prgLoading);

                        // Progress of the bar always begins at 0 and ends at 100
                        if (progress < 100) {
                            prgLoading.setVisibility(View.VISIBLE);
                            prgLoading.setProgress(progress);
                        } else {
                            prgLoading.setVisibility(View.GONE);
                        }
                    }
                }
            });

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Give the web view focus when it is touched
                    int eventAction = event.getAction();
                    if (eventAction == MotionEvent.ACTION_DOWN ||
                            eventAction == MotionEvent.ACTION_UP) {
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                    }
                    // Returning false leaves the event to the WebView, so scrolling and clicks
                    // still work after focus is requested.
                    return false;
                }
            });

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            if (this.userAgent != null) {
                settings.setUserAgentString(userAgent);
            }

            // From here on, link clicks are handled by MyWebViewClient, which always returns true,
            // so the WebView never navigates by itself.
            webView.setWebViewClient(new MyWebViewClient());

            loadPage(webView, currentWebsiteURL);

            // The analytics page view leaves out the query string, so that query parameters are
            // never sent along with it.
            AnalyticsManager.getInstance().sendPageView("/web/?url=", stripParameters(currentWebsiteURL));
        } else if (html != null) {
            rootView.findViewById(R.id.prgLoading).setVisibility(View.GONE);

            webView.setVerticalScrollbarOverlay(true);
            webView.setVisibility(View.VISIBLE);

            // A no-op progress callback; the progress bar was already hidden for HTML mode.
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                }
            });
            JSInterface jsi = new JSInterface();
            jsi.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
                @Override
                public void onClosePanel() {
                    // The JS bridge calls onClosePanel on a WebView background thread, so closing
                    // is moved to the UI thread, and it is skipped when the fragment is no longer
                    // attached to an activity.
                    if (getLifecycleActivity() != null) {
                        getLifecycleActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeFragment();
                            }
                        });
                    }
                }
            });

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            webView.addJavascriptInterface(jsi, "jsinterface");

            webView.setWebViewClient(new BrowserFragment.FullScreenWebViewClient());
            // The HTML is loaded with a fixed base URL and no history URL. Any navigation out of
            // it goes to FullScreenWebViewClient.
            webView.loadDataWithBaseURL("ignore://this", html, "text/html", "utf-8", "");

            loadWithUrl = false;
        }

        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.prgLoading);
        if (progress != null) {
            // The indeterminate spinner is tinted with the current station color in both modes.
            progress.getIndeterminateDrawable().setColorFilter(app.getCurrentStationColor(), PorterDuff.Mode.SRC_IN);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The WebView is torn down before the superclass destroys the view hierarchy.
        destroyWebView();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Failures from WebView calls are printed and then ignored, so the fragment lifecycle
        // still reaches super.onResume.
        try {
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
            }
        } catch (Exception e) {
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * The WebView is cleared and paused in this order: history, blank page, pause, child views,
     * drawing cache, timers. The field is then set to null so that onResume, onPause and later
     * calls skip the WebView. Note that pauseTimers pauses timers for every WebView in the
     * process.
     */
    public void destroyWebView() {
        try {
            if (webView != null) {
                webView.clearHistory();
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroyDrawingCache();
                webView.pauseTimers();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        com.renvolia.framework.utils.Log.d("AUTH onActivityResult(" + requestCode + ", " + resultCode + ")");

        // Code 1234 is the login launch in MyWebViewClient. The redirect is loaded only when the
        // "userIdv9" setting now exists, and it is cleared afterwards so that it cannot be loaded
        // again by a later result.
        if (requestCode == 1234) {
            if (app.settings.contains("userIdv9")) {
                com.renvolia.framework.utils.Log.d("AUTH requestCode == LOGIN_ACTIVITY_ID");
                final String redirectUrl = app.getLoginRedirectUrl();

                if (redirectUrl != null) {
                    loadPage(webView, redirectUrl);
                    app.setLoginRedirectUrl(null);
                }
            }
        }
    }

    /**
     * Handles links in URL mode through three routes: the app's own URL scheme (login redirect),
     * links containing "http", and everything else as an intent. It returns true in every case.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (app != null) {
                if (url.startsWith(app.getString(R.string.url_scheme))) {
                    com.renvolia.framework.utils.Log.d("AUTH url: " + url);
                    try {
                        int i = url.indexOf('=');
                        final String redirectUrl = url.substring(i + 1);
                        com.renvolia.framework.utils.Log.d("AUTH redirectUrl: " + redirectUrl);

                        if (app.settings.contains("userIdv9")) {
                            com.renvolia.framework.utils.Log.d("AUTH User logged in, so go straight to the web page");
                            loadPage(view, redirectUrl);
                        } else {
                            com.renvolia.framework.utils.Log.d("AUTH User not logged in, so log in first and then redirect to web page");
                            // The target URL is stored on the app so that onActivityResult can
                            // load it once login succeeds.
                            app.setLoginRedirectUrl(redirectUrl);

                            Intent loginActivity = new Intent(getLifecycleActivity(), LoginActivity.class);
                            loginActivity.putExtra("fromSettings", true);
                            startActivityForResult(loginActivity, 1234);
                        }
                    } catch (Exception e) {
                    }
                } else if (url.contains("http")) {
                    // Links whose host matches the fragment's own URL host (ignoring case) go
                    // through loadPage, so they also carry the Authorization header. Other hosts
                    // and links with no host get only the APP_VIEW header.
                    final String host = Uri.parse(url).getHost();
                    final String pageUrl = BrowserFragment.this.url;
                    if (host != null && pageUrl != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
                        loadPage(view, url);
                    } else {
                        view.loadUrl(url, Collections.singletonMap("APP_VIEW", "true"));
                    }
                } else {
                    // Any other scheme is turned into an intent after "%20" is replaced by spaces.
                    // A null intent or a failed launch leaves the page as it is.
                    Intent intent = URIManager.actionURI(url.replace("%20", " "), null, null);
                    if (intent != null) {
                        try {
                            startActivityForResult(intent, 2);
                        } catch (Exception e) {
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
     * In HTML mode every navigation becomes an intent, and returning true keeps the HTML page in
     * place even when no intent matches.
     */
    private class FullScreenWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            com.renvolia.framework.utils.Log.e("shouldOverrideUrlLoading(" + url + ")");

            Intent intent = URIManager.actionURI(url.replace("%20", " "), null, null);
            if (intent != null) {
                try {
                    startActivityForResult(intent, 2);
                } catch (Exception e) {
                }
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            com.renvolia.framework.utils.Log.e("onLoadResource(" + url + ")");
            super.onLoadResource(view, url);
        }
    }

    /**
     * The setters only affect a view created after they are called. The url field is also read
     * when a link is clicked and by the open-externally button.
     */
    public void setTitle(String title) {
        this.title = title;
    }
    public void setHtml(String html) {
        this.html = html;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    public void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    /**
     * APP_VIEW is always sent. Authorization is added only when the app has a non-null token. Used
     * for the initial URL, same-host links and login redirects.
     */
    private void loadPage(WebView webView, String url) {
        com.renvolia.framework.utils.Log.d("AUTH loadPage(" + url + ")");
        com.renvolia.framework.utils.Log.d("AUTH cookies present: " + (CookieManager.getInstance().getCookie(url) != null));
        Map<String, String> customHeaders = new HashMap<>();
        customHeaders.put("APP_VIEW", "true");
        com.renvolia.framework.utils.Log.d("AUTH Adding APP_VIEW : true");
        final String authToken = app.getAuthorizationToken();
        if (authToken != null) {
            com.renvolia.framework.utils.Log.d("AUTH Adding Authorization");
            customHeaders.put("Authorization", authToken);
        }
        webView.loadUrl(url, customHeaders);
    }

    private String stripParameters(String url) {
        com.renvolia.framework.utils.Log.d("FA stripParameters(" + url + ")");
        try {
            URI uri = new URI(url);
            return new URI(uri.getScheme(),
                    uri.getAuthority(),
                    uri.getPath(),
                    null, // Ignore the query part of the input url
                    uri.getFragment()).toString();
        } catch (Exception ex) {
            return url;
        }
    }

    public static String getCurrentWebsiteURL() {
        return currentWebsiteURL;
    }

    /*
    OnClickListeners
     */

    // open web page close button pressed
    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        public void onClick(View view) {
            closeFragment();
        }
    };

    // open web page in external browser button pressed
    public View.OnClickListener onOpenExternalButtonListener = new View.OnClickListener() {
        // In HTML mode url is null, so the button does nothing there.
        public void onClick(View view) {
            if (url == null) {
                return;
            }
            final Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openIntent);
        }
    };

}
