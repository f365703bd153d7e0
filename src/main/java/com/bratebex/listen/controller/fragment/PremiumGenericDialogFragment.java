package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.PremiumInfoItem;
import com.bratebex.listen.model.RevenueCatManager;

/**
 * Premium prompt with the general offer: header, benefits and the subscribe button, no carousel.
 */
public class PremiumGenericDialogFragment extends PremiumDialogFragment {

    public PremiumGenericDialogFragment() {
        app = ListenMainApplication.getInstance();
    }

    public static PremiumGenericDialogFragment newInstance() {
        return new PremiumGenericDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_premium, container, false);

        PremiumInfoItem premiumInfoItem = app.premiumInfoFeed.getPremiumInfoItem();
        if (premiumInfoItem != null) {
            rootView.setContentDescription(getAccessibilityText(premiumInfoItem.premiumHeaderGeneric));
        }
        setGenericInfo(getResources().getColor(R.color.black));
        hideCarousel();
        ((TextView) rootView.findViewById(R.id.txtPremiumDialogHeader)).setText(premiumInfoItem != null ? premiumInfoItem.premiumHeader : null);

        RevenueCatManager.getInstance().addEventListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RevenueCatManager.getInstance().removeEventListener(this);
    }
}
