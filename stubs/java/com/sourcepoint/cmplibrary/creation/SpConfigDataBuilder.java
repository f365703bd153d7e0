// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder. The
// stand-in fetches no message, so the settings are accepted and not kept.
package com.sourcepoint.cmplibrary.creation;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.MessageLanguage;

public class SpConfigDataBuilder {

    public SpConfigDataBuilder addAccountId(int accountId) {
        return this;
    }

    public SpConfigDataBuilder addPropertyName(String propertyName) {
        return this;
    }

    public SpConfigDataBuilder addMessageLanguage(MessageLanguage messageLanguage) {
        return this;
    }

    public SpConfigDataBuilder addCampaign(CampaignType campaignType) {
        return this;
    }

    public SpConfigDataBuilder addMessageTimeout(long messageTimeout) {
        return this;
    }

    public SpConfig build() {
        return new SpConfig();
    }
}
