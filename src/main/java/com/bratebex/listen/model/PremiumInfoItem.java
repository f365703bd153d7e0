/*
 * Holds the localized texts for the premium sign-in screens and banner, filled by Gson from a JSON
 * object. It also builds an accessibility string by placing a chosen header and the five benefits
 * into a template.
 */
package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

/**
 * Contains the text items for Premium Sign-In
 */
public class PremiumInfoItem {

    /**
     * Each SerializedName maps the exact JSON key to the field; a key absent from the response
     * leaves the field null, or 0 for the id.
     */
    @SerializedName("PremiumId")
    public int premiumId;

    @SerializedName("PremiumHeader")
    public String premiumHeader;

    /**
     * The header variants cover different contexts; one of them is chosen by the caller and passed
     * to getAccessibilityText.
     */
    @SerializedName("PremiumHeaderGeneric")
    public String premiumHeaderGeneric;

    @SerializedName("PremiumHeaderStations")
    public String premiumHeaderStations;

    @SerializedName("PremiumHeaderShows")
    public String premiumHeaderShows;

    @SerializedName("PremiumHeaderSkips")
    public String premiumHeaderSkips;

    @SerializedName("PremiumHeaderDownload")
    public String premiumHeaderDownload;

    /**
     * The five benefit lines are substituted into the accessibility template, so all five must be
     * non-null before it is built.
     */
    @SerializedName("PremiumBenefit1")
    public String premiumBenefit1;

    @SerializedName("PremiumBenefit2")
    public String premiumBenefit2;

    @SerializedName("PremiumBenefit3")
    public String premiumBenefit3;

    @SerializedName("PremiumBenefit4")
    public String premiumBenefit4;

    @SerializedName("PremiumBenefit5")
    public String premiumBenefit5;

    /**
     * Labels for the trial, activate and dismiss buttons; they take no part in the accessibility
     * text.
     */
    @SerializedName("PremiumButtonTrial")
    public String premiumButtonTrial;

    @SerializedName("PremiumButtonActivate")
    public String premiumButtonActivate;

    @SerializedName("PremiumButtonDismiss")
    public String premiumButtonDismiss;

    @SerializedName("PremiumBannerHeader")
    public String premiumBannerHeader;

    @SerializedName("PremiumBannerDescription")
    public String premiumBannerDescription;

    @SerializedName("PremiumBannerButton")
    public String premiumBannerButton;

    /**
     * The footer field is never inserted into the accessibility text; its placeholder is replaced
     * with an empty string.
     */
    @SerializedName("PremiumFooter")
    public String premiumFooter;

    /**
     * Kept as text, so the price is shown exactly as the feed formats it and is not parsed.
     */
    @SerializedName("PremiumPrice")
    public String premiumPrice;

    public int getPremiumId() {
        return premiumId;
    }

    //pass in the specific header (e.g. premiumHeaderStations) and the full accessibility text template
    public String getAccessibilityText(String specificHeader, String fullHeader) {

        //replace "#HEADER#", "#BENEFIT1#", "#BENEFIT2#", "#BENEFIT3#", "#BENEFIT4#", "#BENEFIT5#" and "#FOOTER#" with the appropriate text
        String accessibilityText = fullHeader
                .replace("#HEADER#", specificHeader)
                .replace("#BENEFIT1#", premiumBenefit1)
                .replace("#BENEFIT2#", premiumBenefit2)
                .replace("#BENEFIT3#", premiumBenefit3)
                .replace("#BENEFIT4#", premiumBenefit4)
                .replace("#BENEFIT5#", premiumBenefit5)
                .replace("#FOOTER#", "");

        // String.replace substitutes every occurrence of each placeholder, and it throws if any
        // replacement is null. For example, the template "#HEADER#: #BENEFIT1#. #FOOTER#" with
        // header "Stations" and premiumBenefit1 "No ads" gives "Stations: No ads. ". Placeholders
        // not listed are left as they are.
        return accessibilityText;
    }

    @Override
    public String toString() {
        return "PremiumInfoItem{" +
                "premiumId=" + premiumId +
                ", premiumHeader='" + premiumHeader + '\'' +
                ", premiumHeaderGeneric='" + premiumHeaderGeneric + '\'' +
                ", premiumHeaderStations='" + premiumHeaderStations + '\'' +
                ", premiumHeaderShows='" + premiumHeaderShows + '\'' +
                ", premiumHeaderSkips='" + premiumHeaderSkips + '\'' +
                ", premiumHeaderDownload='" + premiumHeaderDownload + '\'' +
                ", premiumBenefit1='" + premiumBenefit1 + '\'' +
                ", premiumBenefit2='" + premiumBenefit2 + '\'' +
                ", premiumBenefit3='" + premiumBenefit3 + '\'' +
                ", premiumBenefit4='" + premiumBenefit4 + '\'' +
                ", premiumBenefit5='" + premiumBenefit5 + '\'' +
                ", premiumButtonTrial='" + premiumButtonTrial + '\'' +
                ", premiumButtonActivate='" + premiumButtonActivate + '\'' +
                ", premiumButtonDismiss='" + premiumButtonDismiss + '\'' +
                ", premiumBannerHeader='" + premiumBannerHeader + '\'' +
                ", premiumBannerDescription='" + premiumBannerDescription + '\'' +
                ", premiumBannerButton='" + premiumBannerButton + '\'' +
                ", premiumFooter='" + premiumFooter + '\'' +
                ", premiumPrice='" + premiumPrice + '\'' +
                '}';
    }
}
