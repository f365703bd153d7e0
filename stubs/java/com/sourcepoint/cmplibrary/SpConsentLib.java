// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.SpConsentLib (consent service, not
// available here).
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.PMTab;

public interface SpConsentLib {

    void loadMessage();

    void loadMessage(String authId);

    void loadPrivacyManager(String pmId, PMTab pmTab, CampaignType campaignType);

    void showView(View view);

    void removeView(View view);

    void dispose();
}
