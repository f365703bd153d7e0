/*
 * Wraps the RevenueCat Purchases SDK in a lazily created singleton that configures the SDK, runs
 * entitlement, offering and SKU queries, caches the latest results and passes each async outcome
 * on to registered listeners. init must run first with a non-null API key, because every other
 * SDK-calling method returns at once while apiKey is null. SDK callbacks write into the shared
 * current* fields, which the getters, isSubscribed, getPremiumSku and isPlayStorePurchase read
 * later. Each result reaches listeners through a private on* method that loops over a
 * CopyOnWriteArrayList of RevenueCatListener.
 */
package com.bratebex.listen.model;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bratebex.listen.controller.ListenMainApplication;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.Store;
import com.revenuecat.purchases.interfaces.GetSkusResponseListener;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RevenueCatManager {

	private static final String TAG = "RevenueCatManager";

	/**
	 * Subscriber attribute keys: init with a saved ID and login write both, logout overwrites only
	 * the user ID key with an empty string.
	 */
	private static final String BRAND_CODE_TAG = "brandcode";
	private static final String SHEPHERD_USER_ID_TAG = "shepherd_user_id";


	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static RevenueCatManager instance = null;

	private ListenMainApplication app;

	/**
	 * Stays null until init receives a key; the SDK-calling methods check it first because they
	 * use the shared instance that only init configures.
	 */
	private String apiKey = null;

	/**
	 * ENTITLEMENT is looked up by isPlayStorePurchase (isSubscribed uses the same literal
	 * directly); PREMIUM_SKU is what getPremiumSku returns when no offering product is known.
	 */
	private static final String ENTITLEMENT = "premium";
	private static final String PREMIUM_SKU = "premium";

	/**
	 * Cached results written by SDK callbacks; each stays null until its first successful callback
	 * and is not cleared by logout.
	 */
	private Offering currentOffering;
	private List<SkuDetails> currentSkus;
	private Purchase currentPurchase;
	private Offerings currentOfferings;
	private PurchaserInfo currentPurchaserInfo;


	/**
	 * Dispatch iterates a snapshot, so a listener may add or remove itself inside a callback
	 * without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<RevenueCatListener> listeners = new CopyOnWriteArrayList<RevenueCatListener>();


	/**
	 * init starts two async support checks; each callback increments supportChecks and only the
	 * one that brings it to SUPPORT_CHECKS notifies listeners. Example: billing answers first
	 * (count 1, no call), subscriptions answers next (count 2), so onInitComplete fires once with
	 * both flags set.
	 */
	private boolean billingSupported = false;
	private boolean subscriptionsSupported = false;
	private static final int SUPPORT_CHECKS = 2;
	private int supportChecks = 0;


	/**
	 * Takes the application from ListenMainApplication.getInstance, so that instance must exist
	 * before the first getInstance call here.
	 */
	private RevenueCatManager() {
		app = ListenMainApplication.getInstance();
	}

	public static RevenueCatManager getInstance() {
		if (null == instance)
			instance = new RevenueCatManager();

		return instance;
	}


	public void init(String apiKey, String brandCode) {
		Log.d(TAG, "init()");

		Purchases.setDebugLogsEnabled(true);

		// Check for a saved user ID
		String savedUserId = app.settings.getString("userIdv9");

		// Set API key
		this.apiKey = apiKey;

		Log.d(TAG, "userId: " + savedUserId);
		Log.d(TAG, "apiKey: " + this.apiKey);
		Log.d(TAG, "brandCode: " + brandCode);
		if (null!=this.apiKey) {
			if (null != savedUserId) {
				// We have a user ID so initialise using it and assign standard attributes
				Log.d(TAG, "Initialising with user ID (" + savedUserId + ")");
				Map<String, String> attributes = new HashMap<String, String>();
				attributes.put(SHEPHERD_USER_ID_TAG, savedUserId);
				attributes.put(BRAND_CODE_TAG, brandCode);
				Purchases.configure(app, this.apiKey, savedUserId);
				Purchases.getSharedInstance().setAttributes(attributes);
			} else {
				// We have no user ID so initialise without one and assign the brand code attribute
				Log.d(TAG, "Initialising with no user ID");
				Map<String, String> attributes = new HashMap<String, String>();
				attributes.put(BRAND_CODE_TAG, brandCode);
				Purchases.configure(app, this.apiKey);
				Purchases.getSharedInstance().setAttributes(attributes);
			}

			// Check billing is supported and the subscriptions feature is supported
			supportChecks = 0;
			Purchases.isBillingSupported(app, (isSupported) -> {
				billingSupported = isSupported;
				Log.d(TAG, "billingSupported: " + billingSupported);
				supportChecks++;
				if (supportChecks==SUPPORT_CHECKS)
					onInitComplete(billingSupported, subscriptionsSupported);
			});
			Purchases.isFeatureSupported("subscriptions", app, (isSupported) -> {
				subscriptionsSupported = isSupported;
				Log.d(TAG, "subscriptionsSupported: " + subscriptionsSupported);
				supportChecks++;
				if (supportChecks==SUPPORT_CHECKS)
					onInitComplete(billingSupported, subscriptionsSupported);
			});

		} else {
			Log.e(TAG, "RevenueCat not initialising");
			Log.e(TAG, "apiKey: " + "null");
		}
	}

	/**
	 * Switches the SDK to userId via identify after setting both attributes; success caches the
	 * purchaser info and notifies onLogin, while failure is reported to listeners through
	 * onRestoreError. A null userId does nothing and produces no callback.
	 */
	public void login(String userId, String brandCode) {
		Log.d(TAG, "login()");
		if (null==this.apiKey)
			return;

		Log.d(TAG, "userId: " + userId);
		Log.d(TAG, "brandCode: " + brandCode);
		if (null!=userId) {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(SHEPHERD_USER_ID_TAG, userId);
			attributes.put(BRAND_CODE_TAG, brandCode);
			Purchases.getSharedInstance().setAttributes(attributes);

			Purchases.getSharedInstance().identify(userId, new ReceivePurchaserInfoListener() {
				@Override
				public void onReceived(PurchaserInfo purchaserInfo) {
					Log.d(TAG, "onReceived()");
					Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());
					currentPurchaserInfo = purchaserInfo;
					onLogin(purchaserInfo);
				}

				@Override
				public void onError(@NonNull PurchasesError error) {
					Log.e(TAG, "onError()");
					Log.e(TAG, "error: " + error.toString());
					onRestoreError(error);
				}
			});
		}

	}

	public void logout() {
		Log.d(TAG, "logout()");
		if (null==this.apiKey)
			return;

		// Clear user ID attributes
		Map<String, String> attributes = new HashMap<String, String>();
		// Written before reset so the blanked ID is recorded against the user being logged out,
		// not the anonymous user reset switches to. Cached purchaser info is left in place, so
		// isSubscribed keeps its last answer until a later refresh.
		attributes.put(SHEPHERD_USER_ID_TAG, "");
		Purchases.getSharedInstance().setAttributes(attributes);

		Purchases.getSharedInstance().reset();
	}

	public void checkOfferings() {
		Log.d(TAG, "checkOfferings()");
		if (null==this.apiKey)
			return;

		// On success caches all offerings and the current one; getCurrent may give null when no
		// offering is marked current, and getPremiumSku then falls back to PREMIUM_SKU.
		Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
			@Override
			public void onReceived(@NonNull Offerings offerings) {
				Log.d(TAG, "onReceived()");
				Log.d(TAG, "offerings: " + offerings.toString());
				currentOfferings = offerings;
				if (null!=currentOfferings) {
					currentOffering = currentOfferings.getCurrent();
					Log.d(TAG, "sku: " + getPremiumSku());
				}
				onOfferings(offerings);
			}

			@Override
			public void onError(@NonNull PurchasesError error) {
				Log.e(TAG, "onError()");
				Log.e(TAG, "error: " + error.toString());
				onOfferingsError(error);
			}
		});
	}

	/**
	 * Looks up store details for the given subscription SKU identifiers and caches the returned
	 * list for getSubscriptions before notifying onSubscriptions.
	 */
	public void checkSubscriptions(List<String> skus) {
		Log.d(TAG, "checkSubscriptions(" + skus + ")");
		if (null==this.apiKey)
			return;

		Purchases.getSharedInstance().getSubscriptionSkus(skus, new GetSkusResponseListener() {
			@Override
			public void onReceived(List<SkuDetails> skus) {
				Log.d(TAG, "onReceived()");
				Log.d(TAG, "skus: " + skus.toString());
				currentSkus = skus;
				onSubscriptions(currentSkus);
			}

			@Override
			public void onError(@NonNull PurchasesError error) {
				Log.e(TAG, "onError()");
				Log.e(TAG, "error: " + error.toString());
				onSubscriptionsError(error);
			}
		});
	}

	/**
	 * Launches the purchase flow for pkg from the given activity. Async failures pass the SDK
	 * error and cancel flag on; a synchronous exception is reported as onPurchaseError(null,
	 * false), so listeners must accept a null error and not pass it to getErrorText.
	 */
	public void makePurchase(Activity activity, Package pkg) {
		Log.d(TAG, "makePurchase(" + pkg + ")");
		if (null==this.apiKey)
			return;

		try {
			Purchases.getSharedInstance().purchasePackage(activity, pkg, new MakePurchaseListener() {
				@Override
				public void onCompleted(@NonNull Purchase purchase, @NonNull PurchaserInfo purchaserInfo) {
					Log.d(TAG, "onCompleted()");
					Log.d(TAG, "purchase: " + purchase.toString());
					Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());
					currentPurchase = purchase;
					currentPurchaserInfo = purchaserInfo;
					onPurchase(purchase, purchaserInfo);
				}

				@Override
				public void onError(@NonNull PurchasesError error, boolean userCancelled) {
					Log.e(TAG, "onError()");
					Log.e(TAG, "error: " + error.toString());
					Log.e(TAG, "userCancelled: " + userCancelled);
					onPurchaseError(error, userCancelled);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "onError()");
			Log.e(TAG, "Exception: " + e.getMessage());
			e.printStackTrace();
			onPurchaseError(null, false);
		}
	}

	public void restorePurchases() {
		Log.d(TAG, "restorePurchases()");
		if (null==this.apiKey)
			return;

		// Success replaces the cached purchaser info before listeners get onRestore, so
		// isSubscribed already reflects the restored state inside the callback.
		Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
			@Override
			public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
				Log.d(TAG, "onReceived()");
				Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());
				currentPurchaserInfo = purchaserInfo;
				onRestore(purchaserInfo);
			}

			@Override
			public void onError(@NonNull PurchasesError error) {
				Log.e(TAG, "onError()");
				Log.e(TAG, "error: " + error.toString());
				onRestoreError(error);
			}
		});
	}

	/**
	 * Refreshes the cached purchaser info without notifying any listener on success or error;
	 * callers must poll getPurchaserInfo or isSubscribed afterwards.
	 */
	public void updatePurchaserInfo() {
		Log.d(TAG, "updatePurchaserInfo()");
		if (null==this.apiKey)
			return;

		Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
			@Override
			public void onReceived(@NonNull PurchaserInfo purchaserInfo) {
				Log.d(TAG, "onReceived()");
				Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());
				currentPurchaserInfo = purchaserInfo;
			}

			@Override
			public void onError(@NonNull PurchasesError error) {
				Log.e(TAG, "onError()");
				Log.e(TAG, "error: " + error.toString());
			}
		});
	}




	/**
	 * Each getter returns the cached value as-is, null until the matching callback has run.
	 */
	public Offerings getProducts() {
		return currentOfferings;
	}

	public List<SkuDetails> getSubscriptions() {
		return currentSkus;
	}

	public Purchase getPurchase() {
		return currentPurchase;
	}

	public PurchaserInfo getPurchaserInfo() {
		return currentPurchaserInfo;
	}

	/**
	 * Any exception, including get returning null when the entitlement is absent, is swallowed and
	 * yields false, as does a null cache.
	 */
	public boolean isSubscribed() {
		try {
			if (null != currentPurchaserInfo) {
				return currentPurchaserInfo.getEntitlements().get("premium").isActive();
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * False until both init support checks have answered true.
	 */
	public boolean isSubcriptionSupported() {
		return (billingSupported && subscriptionsSupported);
	}

	/**
	 * Uses the product of the first available package in the current offering. Example: packages
	 * [monthly, annual] give the monthly SKU; no offering, no packages or a null product all give
	 * PREMIUM_SKU.
	 */
	public String getPremiumSku() {
		String sku = PREMIUM_SKU;

		if (null!=currentOffering) {
			List<Package> packages = currentOffering.getAvailablePackages();
			if (packages!=null && packages.size()>0) {
				Package pkg = packages.get(0);
				SkuDetails skuDetails = pkg.getProduct();
				if (skuDetails!=null)
				sku = skuDetails.getSku();
			}
		}

		return sku;
	}

	/**
	 * Same first-package choice as getPremiumSku, but returns null instead of a fallback; the
	 * result is what makePurchase expects.
	 */
	public Package getPremiumPackage() {
		Package pkg = null;

		if (null!=currentOffering) {
			List<Package> packages = currentOffering.getAvailablePackages();
			if (packages!=null && packages.size()>0) {
				pkg = packages.get(0);
			}
		}

		return pkg;
	}

	/**
	 * True only when the ENTITLEMENT entry in the active entitlements was bought through the Play
	 * Store; any missing level along the chain, or an inactive entitlement, gives false.
	 */
	public boolean isPlayStorePurchase() {
		Log.e("SUB", "isPlayStorePurchase()");

		// PurchaserInfo
		if (null!=currentPurchaserInfo) {
			// EntitlementInfos
			EntitlementInfos entitlementInfos = currentPurchaserInfo.getEntitlements();
			if (null!=entitlementInfos) {
				// Active entitlements
				Map<String, EntitlementInfo> activeEntitlements = entitlementInfos.getActive();
				if (null!=activeEntitlements) {
					// Premium entitlement
					if (activeEntitlements.containsKey(ENTITLEMENT)) {
						EntitlementInfo info = activeEntitlements.get(ENTITLEMENT);
						if (null!=info) {
							// Store
							com.revenuecat.purchases.Store store = info.getStore();
							Log.e("SUB", "info.getStore(): " + info.getStore());
							return (store.equals(Store.PLAY_STORE));
						}
					}
				}
			}
		}

		return false;
	}




	/**
	 * Formats the SDK message followed by the error code's enum name in brackets, as "<message>
	 * [<code name>]"; error must be non-null.
	 */
	public String getErrorText(PurchasesError error) {
		Log.e(TAG, "getErrorText(" + error.getMessage() + ")");
		String text;

		// Show the message from RevenueCat with its error code
		text = error.getMessage() + " [" + error.getCode().name() + "]";

		return text;
	}





	/**
	 * Callbacks relayed by the private dispatchers below; login failures arrive through
	 * onRestoreError since no separate login error method exists.
	 */
	public interface RevenueCatListener {
		public void onInitComplete(boolean billingSupported, boolean subscriptionsSupported);
		public void onLogin(PurchaserInfo purchaserInfo);
		public void onOfferings(Offerings offerings);
		public void onOfferingsError(PurchasesError error);
		public void onSubscriptions(List<SkuDetails> skus);
		public void onSubscriptionsError(PurchasesError error);

		public void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo);
		public void onPurchaseError(PurchasesError error, boolean userCancelled);

		public void onRestore(PurchaserInfo purchaserInfo);
		public void onRestoreError(PurchasesError error);
	}


	public void addEventListener(RevenueCatListener listener)
	{
		// The contains check keeps a listener from being registered twice, so it receives each
		// event once.
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}


	public void removeEventListener(RevenueCatListener listener)
	{
		listeners.remove(listener);
	}



	/**
	 * Receives the flags as parameters from whichever support-check callback finished second.
	 */
	private void onInitComplete(boolean billingSupported, boolean subscriptionsSupported) {
		Log.d(TAG, "onInitComplete()");
		for(RevenueCatListener plis : listeners)
		{
			plis.onInitComplete(billingSupported, subscriptionsSupported);
		}
	}


	private void onOfferings(Offerings offerings)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onOfferings(offerings);
		}
	}

	private void onOfferingsError(PurchasesError error)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onOfferingsError(error);
		}
	}


	private void onSubscriptions(List<SkuDetails> skus)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onSubscriptions(skus);
		}
	}

	private void onSubscriptionsError(PurchasesError error)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onSubscriptionsError(error);
		}
	}


	private void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onPurchase(purchase, purchaserInfo);
		}
	}

	private void onPurchaseError(PurchasesError error, boolean userCancelled)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onPurchaseError(error, userCancelled);
		}
	}


	private void onRestore(PurchaserInfo purchaserInfo)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onRestore(purchaserInfo);
		}
	}

	private void onRestoreError(PurchasesError error)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onRestoreError(error);
		}
	}


	private void onLogin(PurchaserInfo purchaserInfo)
	{
		for(RevenueCatListener plis : listeners)
		{
			plis.onLogin(purchaserInfo);
		}
	}


}
