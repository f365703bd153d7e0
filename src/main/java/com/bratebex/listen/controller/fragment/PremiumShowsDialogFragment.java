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
import com.bratebex.listen.model.ShowItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Premium prompt shown for a premium-only show or episode, with a carousel of the premium shows
 * opened at that show.
 */
public class PremiumShowsDialogFragment extends PremiumDialogFragment {

    private ShowItem selectedShow;

    public PremiumShowsDialogFragment(ShowItem selectedShow) {
        app = ListenMainApplication.getInstance();
        this.selectedShow = selectedShow;
    }

    public static PremiumShowsDialogFragment newInstance(ShowItem selectedShow) {
        return new PremiumShowsDialogFragment(selectedShow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_premium, container, false);

        PremiumInfoItem premiumInfoItem = app.premiumInfoFeed.getPremiumInfoItem();
        if (premiumInfoItem != null) {
            rootView.setContentDescription(getAccessibilityText(premiumInfoItem.premiumHeaderShows));
        }
        setGenericInfo(getResources().getColor(R.color.black));

        List<Object> carouselItems = new ArrayList<Object>(app.showsFeed.getPremiumShows());
        if (carouselItems.isEmpty()) {
            hideCarousel();
        } else {
            setCarousel(carouselItems, carouselItems.indexOf(selectedShow));
        }
        ((TextView) rootView.findViewById(R.id.txtPremiumDialogHeader)).setText(premiumInfoItem != null ? premiumInfoItem.premiumHeaderShows : null);

        RevenueCatManager.getInstance().addEventListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        RevenueCatManager.getInstance().removeEventListener(this);
    }
}
