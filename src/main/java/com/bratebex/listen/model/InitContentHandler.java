/*
 * Fills station, settings, ad and brand objects from an init XML reply as a SAX parser streams it.
 * The constructor receives the objects to fill, and the handler writes into them directly instead
 * of building new ones, so the caller sees every change as it happens. Each start tag clears a
 * shared text buffer, characters appends to it, and each end tag copies the collected text into
 * the matching field. A few start tags instead read attributes or create child objects that later
 * end tags fill. Messages, the user id and an error flag stay on the handler for the caller to
 * read once parsing is done.
 */
package com.bratebex.listen.model;

import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InitContentHandler extends DefaultHandler {

    /**
     * Element local names, compared with equals, so matching is case-sensitive; an element named
     * Station would match nothing.
     */
    private static final String TRANSITIONAL_ID_TAG = "AndroidTransitionalAdId";
    private static final String BANNER_ID_TAG = "AndroidBannerAdId";
    private static final String INTERSTITIAL_ID_TAG = "DFPAndroidId";

    /**
     * The three ObleNo tags below write into settingsItem, not adCallItem.
     */
    private static final String APP_OBLENO_INSTALL_ID_TAG = "adswizzinstallid"; //ObleNo
    private static final String APP_OBLENO_PLAYER_ID_TAG = "playerid";
    private static final String APP_OBLENO_GDPR_TAG = "gdpr";

    private static final String AD_CALL_ITEM_TAG = "adcall";

    private static final String POPUP_MESSAGE_ITEM_TAG = "popupMessage";
    private static final String STATION_ITEM_TAG = "station";
    private static final String SPLIT_ITEM_TAG = "split";
    private static final String STATIONS_ITEM_TAG = "stations";
    private static final String INIT_ITEM_TAG = "init";
    private static final String ERROR_ITEM_TAG = "error";
    private static final String USER_ID_ITEM_TAG = "userID";
    private static final String SETTINGS_ITEM_TAG = "settings";
    private static final String EXPIRE_TAG = "expireTime";
    private static final String STREAM_PARAMS_TAG = "streamParams";
    private static final String SPAM_TAG = "spam";
    private static final String NEWSLETTER_TAG = "newsletter";
    private static final String SHOULD_NAG_TAG = "shouldNag";
    private static final String SKIP_LOGIN_TAG = "skipLogin";
    private static final String APP_LOGIN_TYPE_TAG = "appLoginType";
    private static final String PODCASTS_TAG = "podcasts";
    private static final String APP_TYPE = "appType";
    private static final String HQ_OPTIONS_TAG = "hqOptions";
    private static final String AUTOPLAY_TAG = "autoPlay";
    private static final String IS_PREMIUM_ENABLED_TAG = "isPremiumEnabled";
    private static final String DEEPLINK_TAG = "deeplink";

    private static final String APP_INCENTIVE_TAG = "appIncentiveText";
    private static final String APP_RATE_ME_TITLE_TAG = "appRateMeTitle";
    private static final String APP_RATE_ME_MESSAGE_TAG = "appRateMeMessage";
    private static final String APP_RATE_ME_YES_TAG = "appRateMeYes";
    private static final String APP_RATE_ME_NO_TAG = "appRateMeNo";
    private static final String APP_RATE_ME_LATER_TAG = "appRateMeLater";
    private static final String APP_LANGUAGE_TAG = "appLanguage";
    private static final String AUDIO_PREVIEW_LENGTH_TAG = "audioPreviewLength";
    private static final String AUDIO_PREVIEW_EXPIRY_TEXT_TAG = "audioPreviewExpiryText";
    private static final String SIGN_IN_INCENTIVE_TAG = "signInIncentive";
    private static final String SIGN_IN_INCENTIVE_BENEFIT_1_TAG = "SignInIncentiveBenefit1";
    private static final String SIGN_IN_INCENTIVE_BENEFIT_2_TAG = "SignInIncentiveBenefit2";
    private static final String SIGN_IN_INCENTIVE_BENEFIT_3_TAG = "SignInIncentiveBenefit3";
    private static final String SIGN_IN_INCENTIVE_WEB_URL_TAG = "SignInIncentiveWebUrl";
    private static final String SIGN_IN_INCENTIVE_TOTAL_SKIPS_TAG = "SignInIncentiveTotalSkips";
    private static final String SIGN_IN_INCENTIVE_MOBILE_IMAGE_TAG = "SignInIncentiveMobileImage";
    private static final String SIGN_IN_INCENTIVE_TABLET_IMAGE_TAG = "SignInIncentiveTabletImage";

    private static final String BRAND_ITEM_TAG = "brand";
    /**
     * code and name are generic element names, so these brand tags are honoured only while
     * parsingBrandItem is set; outside a brand element they match no branch and are ignored.
     */
    private static final String BRAND_CODE_TAG = "code";
    private static final String BRAND_NAME_TAG = "name";
    private static final String BRAND_COLOR_TAG = "color";
    private static final String BRAND_WHITE_LOGO_IMAGE_URL_TAG = "whiteLogoImageUrl";
    private static final String BRAND_SPLASH_LOGO_IMAGE_URL_TAG = "splashLogoImageUrl";
    private static final String BRAND_PRIVACY_URL_TAG = "privacyUrl";
    private static final String BRAND_TERMS_URL_TAG = "termsUrl";
    private static final String BRAND_STRAPLINE_TAG = "strapline";
    private static final String BRAND_MOBILE_HERO_IMAGE_URL_TAG = "mobileHeroImageUrl";
    private static final String BRAND_PODCAST_CONTENT_PRIORITY_TAG = "podcastContentPriority";
    private static final String BRAND_FACEBOOK_URL_TAG = "facebookUrl";
    private static final String BRAND_TWITTER_URL_TAG = "twitterUrl";
    private static final String BRAND_WEBSITE_URL_TAG = "websiteUrl";
    /**
     * Accepted appLoginType values, compared case-sensitively; any other value, such as Enabled,
     * leaves the setting unchanged.
     */
    private static final String APP_LOGIN_TYPE_ENABLED = "enabled";
    private static final String APP_LOGIN_TYPE_OPTIONAL = "optional";
    private static final String APP_LOGIN_TYPE_DISABLED = "disabled";

    /**
     * Caller-owned list: a stations start tag empties it and each station start tag appends, so
     * stations opened before a stations tag are dropped.
     */
    private ArrayList<StationItem> stationItems;
    /**
     * Caller-owned and written field by field, so values the reply leaves out keep whatever they
     * held before parsing.
     */
    private SettingsItem settingsItem;
    private AdCallItem adCallItem;
    private BrandItem brandItem;

    public String popupMessage;
    public String toastMessage;
    public String popupMessageId;

    /**
     * Expects a numeric zone offset such as +0100 after the seconds; text without the offset fails
     * to parse and takes the fallback in endElement.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public String userId = null;
    public boolean error = false;
    /**
     * True between a brand start tag and its end tag; it gates the brand fields and keeps an
     * isPremiumEnabled nested in brand from touching settingsItem.
     */
    private boolean parsingBrandItem = false;

    /**
     * Most recently opened station; split elements add to it, so a split needs a station element
     * before it.
     */
    private StationItem station = null;

    /**
     * Text of the current element: reset at each start tag, appended by characters, read at end
     * tags. For <streamParams>abc</streamParams> it holds abc when endElement runs.
     */
    private StringBuffer buffer = new StringBuffer();

    /**
     * Stores references, not copies; brandItem may be null because each brand setter checks it,
     * but the list and settingsItem must be non-null once their tags appear.
     */
    public InitContentHandler(ArrayList<StationItem> aStationItems, SettingsItem aSettingsItem, AdCallItem aAdCallItem, BrandItem aBrandItem) {
        stationItems = aStationItems;
        settingsItem = aSettingsItem;
        adCallItem = aAdCallItem;
        brandItem = aBrandItem;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        // Runs before any tag check, so every element starts with empty text and its end tag sees
        // only its own content.
        buffer.setLength(0);

        if (localName.equals(INIT_ITEM_TAG)) {
            // The message attribute becomes the toast text, or null if the attribute is absent.
            toastMessage = atts.getValue("message");
        } else if (localName.equals(ERROR_ITEM_TAG)) {
            toastMessage = atts.getValue("message");
            // An error shares the toast field, so its message replaces one taken from an init
            // element earlier in the same reply.
            error = true;
        } else if (localName.equals(STATIONS_ITEM_TAG)) {
            // Empties the shared list so it holds only this reply's stations, even when the caller
            // reuses it across requests.
            stationItems.clear();
        } else if (localName.equals(STATION_ITEM_TAG)) {
            station = new StationItem();
            // The station's attributes are read here and it is appended before any of its children
            // are seen.
            station.add(atts);
            stationItems.add(station);
        } else if (localName.equals(SPLIT_ITEM_TAG)) {
            // Adds the split's attributes to the station opened last.
            station.add(atts);
        } else if (localName.equals(PODCASTS_TAG)) {
            try {
                // A missing or non-numeric new attribute makes parseInt throw, leaving newPodcasts
                // at its previous value.
                settingsItem.newPodcasts = Integer.parseInt(atts.getValue("new"));
            } catch (NumberFormatException ignored) {
            }
        } else if (localName.equals(SIGN_IN_INCENTIVE_TAG)) {
            // A fresh object for each signInIncentive element; the SignInIncentive end tags below
            // write into it, so they must come after this start tag.
            settingsItem.signInIncentiveItem = new SignInIncentiveItem();
        } else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
            popupMessageId = atts.getValue("id");
        } else if (localName.equals(BRAND_ITEM_TAG)) {
            parsingBrandItem = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Empty element text stores an empty string, not null.
        if (localName.equals(USER_ID_ITEM_TAG)) {
            try {
                userId = buffer.toString();
                Log.d("REG userId: " + userId);
            } catch (NumberFormatException ignored) {
            }
        } else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
            // The popup text pairs with popupMessageId, which comes from the start tag's id
            // attribute.
            popupMessage = buffer.toString();
        } else if (localName.equals(HQ_OPTIONS_TAG)) {
            // Case-insensitive yes gives true; anything else, including empty text, gives false,
            // so YES is true and no is false.
            settingsItem.hqOptions = buffer.toString().equalsIgnoreCase("yes") ? true : false;
        } else if (localName.equals(SHOULD_NAG_TAG)) {
            settingsItem.shouldNag = buffer.toString().equalsIgnoreCase("yes") ? true : false;
        } else if (localName.equals(SKIP_LOGIN_TAG)) {
            settingsItem.skipLogin = buffer.toString().equalsIgnoreCase("yes") ? true : false;
        } else if (localName.equals(APP_LOGIN_TYPE_TAG)) {
            String loginType = buffer.toString();
            if(loginType != null) {
                if(loginType.equals(APP_LOGIN_TYPE_ENABLED)) {
                    settingsItem.appLoginType = SettingsItem.AppLoginType.ENABLED;
                } else if(loginType.equals(APP_LOGIN_TYPE_OPTIONAL)) {
                    settingsItem.appLoginType = SettingsItem.AppLoginType.OPTIONAL;
                } else if(loginType.equals(APP_LOGIN_TYPE_DISABLED)) {
                    settingsItem.appLoginType = SettingsItem.AppLoginType.DISABLED;
                }
            }
        } else if (localName.equals(STREAM_PARAMS_TAG)) {
            // Stored as raw text; InitFeed.displayTargetedAds searches it for a parameter.
            settingsItem.streamParams = buffer.toString();
        } else if (localName.equals(EXPIRE_TAG)) {
            try {
                // Text the format cannot parse sets expireTime to the current time at parsing.
                settingsItem.expireTime = dateTimeFormat.parse(buffer.toString());
            } catch (Exception ignored) {
                settingsItem.expireTime = new Date();
            }
        } else if (localName.equals(NEWSLETTER_TAG)) {
            // Only the exact text 1 gives true; 0, true or empty text give false.
            settingsItem.newsletter = buffer.toString().equalsIgnoreCase("1") ? true : false;
        } else if (localName.equals(SPAM_TAG)) {
            settingsItem.spam = buffer.toString().equalsIgnoreCase("1") ? true : false;
        } else if (localName.equals(APP_INCENTIVE_TAG)) {
            settingsItem.appIncentiveText = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_TITLE_TAG)) {
            settingsItem.appRateMeTitle = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_MESSAGE_TAG)) {
            settingsItem.appRateMeMessage = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_YES_TAG)) {
            settingsItem.appRateMeYes = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_NO_TAG)) {
            settingsItem.appRateMeNo = buffer.toString();
        } else if (localName.equals(APP_RATE_ME_LATER_TAG)) {
            settingsItem.appRateMeLater = buffer.toString();
        }
        else if (localName.equals(APP_LANGUAGE_TAG)) {
            settingsItem.appLanguage = buffer.toString();
        } else if (localName.equals(DEEPLINK_TAG)) {
            // the app link a web link sent with the init request stands for
            settingsItem.deeplink = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_BENEFIT_1_TAG)) {
            // Needs signInIncentive opened earlier, since signInIncentiveItem is created in
            // startElement.
            settingsItem.signInIncentiveItem.signInIncentiveBenefit1 = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_BENEFIT_2_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveBenefit2 = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_BENEFIT_3_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveBenefit3 = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_WEB_URL_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveWebUrl = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_TOTAL_SKIPS_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveTotalSkips = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_MOBILE_IMAGE_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveMobileImage = buffer.toString();
        } else if (localName.equals(SIGN_IN_INCENTIVE_TABLET_IMAGE_TAG)) {
            settingsItem.signInIncentiveItem.signInIncentiveTabletImage = buffer.toString();
        } else if (localName.equals(AUDIO_PREVIEW_LENGTH_TAG)) {
            try {
                // Non-numeric or empty text leaves audioPreviewLength unchanged; 30 sets 30, while
                // 30s is ignored.
                settingsItem.audioPreviewLength = Integer.parseInt(buffer.toString());
            } catch (Exception e) {
            }
        } else if (localName.equals(AUDIO_PREVIEW_EXPIRY_TEXT_TAG)) {
            settingsItem.audioPreviewExpiryText = buffer.toString();
        } else if (localName.equals(AUTOPLAY_TAG)) {
            settingsItem.autoplay = buffer.toString().equalsIgnoreCase("yes") ? true : false;
        } else if (!parsingBrandItem && localName.equals(IS_PREMIUM_ENABLED_TAG)) {
            settingsItem.isPremiumEnabled = buffer.toString().equalsIgnoreCase("yes") ? true : false;
        }
        else if (localName.equals(INTERSTITIAL_ID_TAG)) {
            // Ad ids are kept as raw text; an empty element stores an empty string.
            adCallItem.appAndroidInterstitialAdId = buffer.toString();
        }
        else if (localName.equals(BANNER_ID_TAG)) {
            adCallItem.appAndroidBannerAdId = buffer.toString();
        }
        else if (localName.equals(TRANSITIONAL_ID_TAG)) {
            adCallItem.appAndroidTransitionalAdId = buffer.toString();
        }
        else if (localName.equals(APP_OBLENO_INSTALL_ID_TAG)) {//ObleNo
            settingsItem.oblenoInstallId = buffer.toString();
        }
        else if (localName.equals(APP_OBLENO_PLAYER_ID_TAG)) {
            settingsItem.oblenoPlayerId = buffer.toString();
        }
        else if (localName.equals(APP_OBLENO_GDPR_TAG)) {
            // Only an exact lowercase yes sets true; any other value leaves oblenoGdpr as it was,
            // since it is never set to false here.
            String strGdpr = buffer.toString();
            if(strGdpr != null) {
                if(strGdpr.equals("yes")) {
                    settingsItem.oblenoGdpr = true;
                }
            }
        }
        else if (localName.equals(APP_TYPE)) {
            settingsItem.appType = buffer.toString();
        } else if (localName.equals(BRAND_ITEM_TAG)) {
            // Closing brand turns the flag off, so later code or name elements are ignored.
            parsingBrandItem = false;
        } else if (parsingBrandItem && localName.equals(BRAND_CODE_TAG)) {
            // When no brand object was passed, brand values are read and then discarded.
            if (brandItem != null) brandItem.setCode(buffer.toString());
        } else if (parsingBrandItem && localName.equals(BRAND_NAME_TAG)) {
            if (brandItem != null) brandItem.setName(buffer.toString());
        } else if (parsingBrandItem && localName.equals(BRAND_COLOR_TAG)) {
            if (brandItem != null) brandItem.setColor(buffer.toString());
        } else if (parsingBrandItem && localName.equals(BRAND_WHITE_LOGO_IMAGE_URL_TAG)) {
            if (brandItem != null) brandItem.setWhiteLogoImageUrl(buffer.toString());
        } else if (parsingBrandItem && localName.equals(BRAND_SPLASH_LOGO_IMAGE_URL_TAG)) {
            if (brandItem != null) brandItem.setSplashLogoImageUrl(buffer.toString());
        } else if (parsingBrandItem && localName.equals(BRAND_PRIVACY_URL_TAG)) {
            if (brandItem != null) brandItem.setPrivacyUrl(buffer.toString());
        } else if (parsingBrandItem && localName.equals(BRAND_TERMS_URL_TAG)) {
            if (brandItem != null) brandItem.setTermsUrl(buffer.toString());
        } else if (parsingBrandItem && localName.equals(BRAND_PODCAST_CONTENT_PRIORITY_TAG)) {
            if (brandItem != null) brandItem.setPodcastContentPriority(buffer.toString());
        }
    }

    @Override
    public void characters(char buf[], int offset, int len) {
        // SAX may deliver one text node over several calls, so each call appends.
        buffer.append(buf, offset, len);
    }

    /**
     * Read after parsing; null when the reply had no popupMessage element.
     */
    public String getPopupMessage() {
        return popupMessage;
    }

    public String getToastMessage() {
        return toastMessage;
    }

    /**
     * Null when no popupMessage element appeared or its start tag had no id attribute.
     */
    public String getPopupMessageId() {
        return popupMessageId;
    }

    /**
     * Null when no userID element was seen; empty when it was empty.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * True once any error element was seen; never cleared by this handler.
     */
    public boolean getError() {
        return error;
    }

}
