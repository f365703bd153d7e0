package com.bratebex.listen.controller.activity;

import com.bratebex.listen.R;

/**
 * Shown when the app's data could not be loaded at start; "try again" starts the app again.
 */
public class NoDataActivity extends NoInternetActivity
{
    @Override
    protected int getLayout()
    {
        return R.layout.activity_no_data;
    }
}
