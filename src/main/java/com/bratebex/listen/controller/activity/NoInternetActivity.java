package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bratebex.listen.R;

/**
 * Shown when the app starts without a network connection; "try again" starts the app again.
 */
public class NoInternetActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
    }

    protected int getLayout()
    {
        return R.layout.activity_no_internet;
    }

    public void onRetryButtonListener(View view)
    {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
