/*
 * Requests the init feed, sends and refreshes the authorization token, and turns the XML reply
 * into stations, settings, ad ids and brand data through InitContentHandler. startFeed sets the
 * Authorization header, handleHeaders hands new token details to the application, and parseData
 * fills the shared objects and restores saved station locations. After each parse observers get
 * settingsItem, straight away when no token is held, or once the premium status feed reports back
 * through update when one is. The lookup methods then read the parsed station list.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Headers;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class InitFeed extends Feed implements Observer {
   private static final String TAG = "InitFeed";

   /**
    * Substring whose presence in streamParams turns on targeted ads in displayTargetedAds.
    */
   private static final String TARGETED_ADS_ENABLED_PARAM = "aw_0_req.gdpr=true";

   /**
    * Filled in place by InitContentHandler; a stations element in a reply clears it first.
    */
   public ArrayList<StationItem> stationItems = new ArrayList<>();
   public SettingsItem settingsItem = new SettingsItem();
   public AdCallItem adCallItem = new AdCallItem();
   public BrandItem brandItem = new BrandItem();
   public String popupMessage, toastMessage, popupMessageId;
   /**
    * Kept across parses when a reply has no userID element; setUserId can also set it.
    */
   private String userId = null;
   public boolean error = false;

   /**
    * One instance reused for every premium check; startPremiumStatusFeed stops and restarts it.
    */
   public PremiumStatusFeed premiumStatusFeed = new PremiumStatusFeed();

   /**
    * Set only when a parse completes without throwing; never reset to false here.
    */
   public boolean dataParsed = false;

   @Override
   public void startFeed() {
      Log.d(TAG, "startFeed() - InitFeed");

      // Read on each start so the header follows the current token; with no token the header is
      // removed instead of being kept from an earlier request.
      String authorization = ListenMainApplication.getInstance().getAuthorizationToken();
      if (authorization != null) {
         Log.d(TAG, "Adding Authorization header");
         replaceHeader("Authorization", authorization);
      } else {
         Log.d(TAG, "Deleting Authorization header");
         removeHeader("Authorization");
      }

      super.startFeed();
   }

   @Override
   public void handleHeaders(Headers responseHeaders) {
      Log.d(TAG, "handleHeaders() - InitFeed");

      if(responseHeaders != null) {
         Log.d(TAG, "headers: " + responseHeaders.toString());

         // Defaults passed on for missing headers: null strings and an expiry of 0.
         String newAuthorization = null;
         long newAuthorizationExpiry = 0;
         String newWarning = null;

         if (responseHeaders.get("X-Authorization") != null) {
            newAuthorization = responseHeaders.get("X-Authorization");
         }

         if (responseHeaders.get("X-Warning") != null) {
            newWarning = responseHeaders.get("X-Warning");
         }

         if (responseHeaders.get("X-Authorization-Expiry") != null) {
            try {
               // A non-numeric expiry is ignored and stays 0.
               newAuthorizationExpiry = Long.parseLong(responseHeaders.get("X-Authorization-Expiry"));
            } catch (Exception ignored) {
            }
         }

         // Called for every response with headers, even when none of the three is present, in
         // which case all three defaults are passed.
         ListenMainApplication.getInstance().setAuthorizationInfo(newAuthorization, newWarning, newAuthorizationExpiry);
      }
   }

   @Override
   public synchronized void parseData(InputSource inputSource) {
      Log.d(TAG, "parseData()");

      SAXParserFactory spf = SAXParserFactory.newInstance();
      // the handler matches elements on their local name, which only a namespace-aware parser fills
      spf.setNamespaceAware(true);

      try {
         SAXParser sp;
         sp = spf.newSAXParser();
         XMLReader xr = sp.getXMLReader();

         // Do not resolve external entities; parsers that lack these features keep their defaults
         try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         } catch (SAXException ignored) {
         }

         // The handler writes straight into this feed's objects, so after a parse failure they
         // keep whatever was filled before the error.
         InitContentHandler myXMLHandler = new InitContentHandler(stationItems, settingsItem, adCallItem, brandItem);
         xr.setContentHandler(myXMLHandler);
         xr.parse(inputSource);

         popupMessage = myXMLHandler.getPopupMessage();
         toastMessage = myXMLHandler.getToastMessage();
         popupMessageId = myXMLHandler.getPopupMessageId();
         // A reply without userID keeps the earlier id.
         if (myXMLHandler.getUserId() != null) userId = myXMLHandler.getUserId();
         error = myXMLHandler.getError();

         Settings settings = ListenMainApplication.getInstance().locationSettings;
         // For each multi-location station, a saved choice keyed by its root id wins; otherwise
         // the station's default is chosen.
         for (StationItem station : stationItems) {
            if (station.hasMultipleLocations()) {
               if (settings.contains(station.getRootAttribute("id")))
                  station.setCurrentStation(settings.getString(station.getRootAttribute("id")));
               else station.setDefaultStation();
            }
         }

         dataParsed = true;
      } catch (ParserConfigurationException | SAXException | IOException ignored) {
      }

      // With a token, notification waits for the premium status check and comes from update;
      // without one, observers hear now. Either path runs even after a failed parse.
      if (ListenMainApplication.getInstance().getAuthorizationToken() != null) {
         startPremiumStatusFeed(this);
      } else {
         setChanged();
         notifyObservers(settingsItem);
      }

   }

   public void startPremiumStatusFeed(Observer observer) {
      Log.d(TAG, "startPremiumStatusFeed()");

      premiumStatusFeed.stopFeed();  // Ensure it has been properly stopped before we try to restart it
      premiumStatusFeed.setMaxLoadErrors(0);
      premiumStatusFeed.setUpdateInterval(-1);
      // Observable.addObserver ignores an observer already registered, so repeated calls do not
      // double notifications.
      premiumStatusFeed.addObserver(observer);
      Log.d(TAG, "url:" + APIManager.getPremiumStatusUrl());
      premiumStatusFeed.setUrl(APIManager.getPremiumStatusUrl());
      premiumStatusFeed.startFeed();
   }

   /**
    * A new array, but the StationItem objects in it are the same ones held by the list.
    */
   public StationItem[] getStations() {
      if (stationItems == null) return null;
      StationItem[] stationItemArray = new StationItem[stationItems.size()];
      stationItems.toArray(stationItemArray);
      return stationItemArray;
   }

   /**
    * Scans every station and keeps the last match, by id ignoring case or by a location of that
    * name in a multi-location station; null when none matches.
    */
   public StationItem getStation(String name) {
      StationItem station = null;

      ArrayList<StationItem> stations = stationItems;
      if (stations == null) return null;
      for (int i = 0; i < stationItems.size(); i++) {
         StationItem tmpStation = stationItems.get(i);
         if (tmpStation.getAttribute("id").equalsIgnoreCase(name)
               || (tmpStation.hasMultipleLocations() && tmpStation.getLocation(name) != null)) {
            station = tmpStation;
         }
      }

      return station;
   }

   public StationItem getStation(int index) {
      // Out-of-range indexes, including negatives, return null instead of throwing.
      if (index >= stationItems.size() || index < 0) return null;
      StationItem station = stationItems.get(index);

      return station;
   }

   /**
    * Compares ids only, ignoring case; unlike getStation it does not search locations.
    */
   public boolean containsStation(String code) {
      if (stationItems == null) return false;
      for (int i = 0; i < stationItems.size(); i++) {
         StationItem station = stationItems.get(i);
         if (station.getAttribute("id").equalsIgnoreCase(code)) return true;
      }
      return false;
   }

   /**
    * Falls back to the first station when no root id matches; otherwise the last match wins; null
    * only for an empty list.
    */
   public StationItem getRootStation(String name) {
      if (stationItems == null || stationItems.isEmpty()) return null;
      StationItem station = stationItems.get(0);
      for (int i = 0; i < stationItems.size(); i++) {
         StationItem tmpStation = stationItems.get(i);
         if (tmpStation.getRootAttribute("id").equalsIgnoreCase(name)) {
            station = tmpStation;
         }
      }

      return station;
   }

   /**
    * Same fallback and last-match rule as getRootStation, but compared on the root name attribute.
    */
   public StationItem getRootStationByName(String name) {
      if (stationItems == null || stationItems.isEmpty()) return null;
      StationItem station = stationItems.get(0);
      for (int i = 0; i < stationItems.size(); i++) {
         StationItem tmpStation = stationItems.get(i);
         if (tmpStation.getRootAttribute("name").equalsIgnoreCase(name)) {
            station = tmpStation;
         }
      }

      return station;
   }

   /**
    * Stations whose app attribute equals name ignoring case; stations without that attribute are
    * skipped, and the result is empty when none match.
    */
   public ArrayList<StationItem> getStationsByAppId(String name) {
      ArrayList<StationItem> stations = new ArrayList<>();
      for (int i = 0; i < stationItems.size(); i++) {
         StationItem station = stationItems.get(i);
         String appId = station.getAttribute("app");
         if (appId != null && appId.equalsIgnoreCase(name)) stations.add(station);
      }

      return stations;
   }

   /**
    * Keeps the order of appStations; unknown codes and non-featured stations are dropped, and a
    * code listed twice adds its station twice.
    */
   public ArrayList<StationItem> getFeaturedStationsByApp(ArrayList<StationListItem> appStations) {
      ArrayList<StationItem> stations = new ArrayList<>();
      StationItem station;
      for (StationListItem item : appStations) {
         station = getStation(item.stationCode);
         if (station != null && station.isFeatured()) stations.add(station);
      }
      return stations;
   }

   /**
    * True only when streamParams contains the parameter text exactly, so
    * a=1&aw_0_req.gdpr=true&b=2 gives true and aw_0_req.gdpr=false gives false.
    */
   public boolean displayTargetedAds() {
      Log.d("TAR", "displayTargetedAds ()");
      boolean targetedAds = false;
      if(settingsItem != null && settingsItem.streamParams != null) {
         Log.d("TAR", "streamParams: " + settingsItem.streamParams);
         if(settingsItem.streamParams.contains(TARGETED_ADS_ENABLED_PARAM)) targetedAds = true;
      }
      Log.d("TAR", "targetedAds: " + targetedAds);
      return targetedAds;
   }

   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

   public boolean isUserLoggedIn() {
      boolean loggedin = false;
      // Null and -1 both count as not logged in.
      if(userId != null && !userId.equals("-1")) loggedin = true;
      return loggedin;
   }

   public boolean isUserPremium() {
      // False until the premium status feed has produced an item.
      PremiumStatusItem premiumStatusItem = premiumStatusFeed.getPremiumStatusItem();
      return premiumStatusItem == null ? false : premiumStatusItem.isPremium();
   }

   public boolean isUserPremiumLapsed() {
      PremiumStatusItem premiumStatusItem = premiumStatusFeed.getPremiumStatusItem();
      return premiumStatusItem == null ? false : premiumStatusItem.isLapsed();
   }

   public PremiumStatusItem getUserPremiumStatus() {
      return premiumStatusFeed.getPremiumStatusItem();
   }

   /**
    * Returns Unknown only when brandItem is null.
    */
   public String getBrandCode() {
      return brandItem != null ? brandItem.getCode() : "Unknown";
   }

   public SignInIncentiveItem getSignInIncentiveItem() {
      return settingsItem != null ? settingsItem.signInIncentiveItem : null;
   }

   @Override
   public void update(Observable observable, Object o) {
      Log.d(TAG,"update()");
      if(observable == premiumStatusFeed) {
         Log.d(TAG,"observable == premiumStatusFeed");
         try {
            Log.d(TAG, "premiumStatusItem: " + premiumStatusFeed.getPremiumStatusItem().toString());
         } catch (Exception aEx) {
            Log.e(TAG,"Exception: " + aEx.getMessage());
            aEx.printStackTrace();
         }
         setChanged();
         notifyObservers(settingsItem);
      }
   }

}
