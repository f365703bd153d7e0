package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

/**
 * The stations of the brand whose page is open, and the stations related to them.
 */
public class BrandMoreStationsFragment extends MoreStationsFragment {

    public static BrandMoreStationsFragment newInstance() {
        BrandMoreStationsFragment fragment = new BrandMoreStationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moreStationsPageManager.setBrandName(app.getBrandName());
    }
}
