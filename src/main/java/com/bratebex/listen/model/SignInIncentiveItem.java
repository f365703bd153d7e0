/*
 * Holds the sign-in incentive text, link, image names and skip count as strings and returns them
 * through getters. The skip count is turned into an int only when getTotalSkips is called.
 */
package com.bratebex.listen.model;

public class SignInIncentiveItem {

    public String signInIncentiveBenefit1;
    public String signInIncentiveBenefit2;
    public String signInIncentiveBenefit3;
    public String signInIncentiveWebUrl;
    public String signInIncentiveTotalSkips;
    public String signInIncentiveMobileImage;
    public String signInIncentiveTabletImage;

    public String getBenefit1() {
        return signInIncentiveBenefit1;
    }

    public String getBenefit2() {
        return signInIncentiveBenefit2;
    }

    public String getBenefit3() {
        return signInIncentiveBenefit3;
    }

    public String getWebUrl() {
        return signInIncentiveWebUrl;
    }

    /**
     * Integer.parseInt throws NumberFormatException when the stored value is null or not a whole
     * number.
     */
    public int getTotalSkips() {
        return Integer.parseInt(signInIncentiveTotalSkips);
    }

    public String getMobileImage() {
        return signInIncentiveMobileImage;
    }

    public String getTabletImage() {
        return signInIncentiveTabletImage;
    }

    @Override
    public String toString() {
        return "SignInIncentiveItem{" +
                "benefit1='" + signInIncentiveBenefit1 + '\'' +
                ", benefit2='" + signInIncentiveBenefit2 + '\'' +
                ", benefit3='" + signInIncentiveBenefit3 + '\'' +
                ", webUrl='" + signInIncentiveWebUrl + '\'' +
                ", totalSkips='" + signInIncentiveTotalSkips + '\'' +
                ", mobileImage='" + signInIncentiveMobileImage + '\'' +
                ", tabletImage='" + signInIncentiveTabletImage + '\'' +
                '}';
    }

}
