// Stand-in for the Sourcepoint consent library's com.sourcepoint.cmplibrary.exception.CampaignType.
package com.sourcepoint.cmplibrary.exception;

public enum CampaignType {
    GDPR
}
