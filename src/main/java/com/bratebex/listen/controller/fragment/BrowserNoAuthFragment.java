/*
 * Shows a web page inside the app, either by loading a URL with an extra request header or by
 * rendering a supplied HTML string whose JavaScript can close the fragment. Callers configure it
 * through the setters before the view is created, and onCreateView reads those fields once, with
 * url taking precedence over html. In URL mode, links in the app's own scheme load their target
 * directly or send the user through LoginActivity first, with the target stored on app and loaded
 * again in onActivityResult. Other http links load in place, and the rest are turned into intents
 * by URIManager.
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
import java.util.HashMap;
import java.util.Map;

public class BrowserNoAuthFragment extends ListenFragment {

    protected WebView webView = null;
    /**
     * Cleared once HTML content has been loaded instead of a URL.
     */
    protected boolean loadWithUrl = true;
    protected String title = null;
    protected String html = null;
    protected String url = null;
    protected String userAgent = null;
    /**
     * -1 means keep the layout's header colour, so opaque white, whose int value is also -1,
     * leaves the header unchanged.
     */
    protected int headerColor = -1;

    /**
     * The arguments bundle stays empty; all configuration comes from the setters, which must be
     * called before onCreateView runs.
     */
    public static BrowserNoAuthFragment newInstance() {
        BrowserNoAuthFragment fragment = new BrowserNoAuthFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public BrowserNoAuthFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browser, container, false);
        // An empty default keeps the #TITLE# replacement and the toolbar text from receiving null.
        if (title == null) title = "";
        rootView.setBackgroundColor(app.getAppBackgroundColor());

        app.sendAccessibilityEvent(app.getLanguageString("access_web_page").replace("#TITLE#", title));

        Log.d("STA", "headerColor: " + headerColor);
        if (headerColor != -1) {
            rootView.findViewById(R.id.lytHeader).setBackgroundColor(headerColor);
        }
        updateToolbarText(title);

        ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onCloseButtonListener);
        btnClose.setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));

        ImageButton btnOpenExternal = (ImageButton) rootView.findViewById(R.id.btnOpenExternal);
        btnOpenExternal.setOnClickListener(onOpenExternalButtonListener);

        webView = (WebView) rootView.findViewById(R.id.webPage);

        // setWebContentsDebuggingEnabled exists from API 19, and it is only switched on for
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                com.renvolia.framework.utils.Log.d("AUTH Enable WebView debugging");
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // URL mode wins when both url and html are set; if both are null the WebView gets no
        // content and no clients.
        if (url != null) {
            // The static field is shared by every instance, so the most recently created URL-mode
            // fragment overwrites it.
            currentWebsiteURL = url;

            webView.setVerticalScrollbarOverlay(true);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    if (rootView != null) {
                        ProgressBar prgLoading = (ProgressBar) rootView.findViewById(R.id.prgLoading);
                        // Below 100 the bar shows the progress value; at 100 the page is done and
                        // the bar is removed from the layout.
                        if (newProgress < 100) {
                            prgLoading.setVisibility(View.VISIBLE);
                            prgLoading.setProgress(newProgress);
                        } else {
                            prgLoading.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // Gives the WebView focus on press or release when it lacks it, so form fields in the
            // page can take input; returning false still lets the WebView handle the touch itself.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();

                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                    }
                    return false;
                }
            });
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            if (userAgent != null) {
                settings.setUserAgentString(userAgent);
            }
            webView.setWebViewClient(new MyWebViewClient());

            // The analytics page view records the URL with its query removed by stripParameters,
            // so parameter values are not reported.
            loadPage(webView, currentWebsiteURL);
            AnalyticsManager.getInstance().sendPageView("/web/?url=", stripParameters(currentWebsiteURL));
        } else if (html != null) {
            // HTML mode tracks no progress, so the bar is hidden at once and the chrome client
            // ignores progress.
            rootView.findViewById(R.id.prgLoading).setVisibility(View.GONE);

            webView.setVerticalScrollbarOverlay(true);
            webView.setVisibility(View.VISIBLE);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                }
            });
            JSInterface jsi = new JSInterface();
            // JavaScript interface callbacks arrive on a WebView background thread, so closing is
            // posted to the UI thread, and it is skipped when the fragment is no longer attached.
            jsi.setOnCloseFullScreenListener(new OnCloseFullScreenListener() {
                @Override
                public void onClosePanel() {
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

            webView.setWebViewClient(new FullScreenWebViewClient());

            // The HTML gets a custom base URL and an empty history URL; any navigation it starts
            // is handled by FullScreenWebViewClient.
            webView.loadDataWithBaseURL("ignore://this",
                    html, "text/html", "utf-8", "");
            loadWithUrl = false;
        }

        // The station-colour tint is applied in both modes.
        ProgressBar pprLoading = (ProgressBar) rootView.findViewById(R.id.prgLoading);
        if (pprLoading != null) {
            pprLoading.getIndeterminateDrawable().setColorFilter(app.getCurrentStationColor(), PorterDuff.Mode.SRC_IN);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The WebView is torn down before the superclass releases the view.
        destroyWebView();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Exceptions from the WebView are printed and swallowed so that the fragment lifecycle
        // still completes.
        try {
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Loads a blank page, pauses the WebView and nulls the field, so later onResume and onPause
     * calls skip it; pauseTimers is process-wide, so timers stay paused until some resumeTimers
     * call, such as the one in onResume.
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The request code used when MyWebViewClient launches LoginActivity and matched in
     * onActivityResult.
     */
    public static final int LOGIN_ACTIVITY_ID = 1234;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        com.renvolia.framework.utils.Log.d("AUTH onActivityResult(" + requestCode + ", " + resultCode + ")");
        // Login success is detected by the "userIdv9" settings key, not by resultCode; the stored
        // redirect is cleared after loading so it is used only once.
        if ((requestCode == LOGIN_ACTIVITY_ID) && app.settings.contains("userIdv9")) {
            com.renvolia.framework.utils.Log.d("AUTH requestCode == LOGIN_ACTIVITY_ID");
            String redirectUrl = app.getLoginRedirectUrl();
            if (redirectUrl != null) {
                loadPage(webView, redirectUrl);
                app.setLoginRedirectUrl(null);
            }
        }
    }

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
     * Always returns true, so the WebView never navigates by itself; every followed link goes
     * through loadPage, and each request therefore carries the APP_VIEW header.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (app != null) {
                if (url.startsWith(app.getString(R.string.url_scheme))) {
                    com.renvolia.framework.utils.Log.d("AUTH url: " + url);
                    try {
                        // Takes everything after the first '=': for "x?a=b" this gives "b", and
                        // with no '=' indexOf returns -1, so the whole URL is kept.
                        String redirectUrl = url.substring(url.indexOf('=') + 1);
                        com.renvolia.framework.utils.Log.d("AUTH redirectUrl: " + redirectUrl);
                        if (app.settings.contains("userIdv9")) {
                            com.renvolia.framework.utils.Log.d("AUTH User logged in, so go straight to the web page");
                            loadPage(view, redirectUrl);
                        } else {
                            com.renvolia.framework.utils.Log.d("AUTH User not logged in, so log in first and then redirect to web page");
                            // The target is stored on app so that onActivityResult can load it
                            // once login has finished.
                            app.setLoginRedirectUrl(redirectUrl);
                            Intent loginActivity = new Intent(getLifecycleActivity(), LoginActivity.class);
                            loginActivity.putExtra("fromSettings", true);
                            startActivityForResult(loginActivity, LOGIN_ACTIVITY_ID);
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    // Matches any URL containing "http" anywhere, including https links.
                    if (url.contains("http")) {
                        loadPage(view, url);
                    } else {
                        // Other schemes have %20 turned into spaces before URIManager builds an
                        // intent; a null intent or a failed launch is ignored.
                        String action = url.replace("%20", " ");
                        Intent launch = URIManager.actionURI(action, null, null);

                        if (launch != null) {
                            try {
                                startActivityForResult(launch, 2);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
        }
    }

    /**
     * Every navigation the supplied HTML starts becomes an intent via URIManager, and returning
     * true keeps the WebView on the original content.
     */
    private class FullScreenWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            com.renvolia.framework.utils.Log.e( "shouldOverrideUrlLoading(" + url + ")");
            String action = url.replace("%20", " ");
            Intent launch = URIManager.actionURI(action, null, null);

            if (launch != null) {
                try {
                    startActivityForResult(launch, 2);
                } catch (Exception ex) {
                }
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            com.renvolia.framework.utils.Log.e( "onLoadResource(" + url + ")");
            super.onLoadResource(view, url);
        }
    }

    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeFragment();
        }
    };

    public View.OnClickListener onOpenExternalButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the url field, so it does nothing in HTML mode and always opens the initial URL
            // rather than the page currently shown.
            if (url == null) return;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    };

    /**
     * The APP_VIEW header goes only on this top-level request, which is why link handling sends
     * every navigation back through this method.
     */
    private void loadPage(WebView webView, String url) {
        com.renvolia.framework.utils.Log.d("AUTH loadPage(" + url + ")");

        Map<String,String> extraHeaders = new HashMap<>();
        extraHeaders.put("APP_VIEW", "true");
        com.renvolia.framework.utils.Log.d("AUTH Adding APP_VIEW : true");

        webView.loadUrl(url, extraHeaders);
    }

    /**
     * Keeps the scheme, authority, path and fragment and drops the query, so "/p?a=1#f" becomes
     * "/p#f"; input that cannot be parsed is returned unchanged.
     */
    private String stripParameters(String url) {
        com.renvolia.framework.utils.Log.d("FA stripParameters(" + url + ")");

        try {
            URI uri = new URI(url);

            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
        } catch (Exception ex) {
        }

        return url;
    }

    /**
     * Static so getCurrentWebsiteURL works without an instance; it holds the URL set at creation,
     * is not updated on navigation and is not cleared on destroy.
     */
    protected static String currentWebsiteURL;

    public static String getCurrentWebsiteURL() {
        return currentWebsiteURL;
    }

}
