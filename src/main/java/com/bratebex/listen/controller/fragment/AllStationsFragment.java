package com.bratebex.listen.controller.fragment;

import android.os.Bundle;

/**
 * Every station, opened over the home page of an app with several brands ("more stations"): a
 * station plays and its brand's page opens.
 */
public class AllStationsFragment extends StationsFragment {

    public static AllStationsFragment newInstance() {
        AllStationsFragment fragment = new AllStationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
