package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

/**
 * The ad break that stream metadata announces: the ad page ("url") is shown for the break's length
 * ("durationMilliseconds"), then the screen closes.
 */
public class InStreamActivity extends Activity
{
    private final Handler handler = new Handler();
    private final Runnable endOfBreak = new Runnable()
    {
        @Override
        public void run()
        {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null)
        {
            webView.loadUrl(url);
        }
        handler.postDelayed(endOfBreak, getIntent().getIntExtra("durationMilliseconds", 0));
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(endOfBreak);
        super.onDestroy();
    }
}
