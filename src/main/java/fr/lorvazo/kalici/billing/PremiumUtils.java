/*
 * Talks to the in-app billing service to fetch the premium product's details, build its purchase
 * intent and check ownership. Both lookups run blocking service calls on named worker threads and
 * post results through a Handler made on the calling thread, which therefore needs a Looper.
 * isPremiumUser caches a confirmed purchase under $_$ as an HMAC-SHA1 of MSG and writes null there
 * when its worker finds none; isQuickPremiumUser reads that cache synchronously. isDevAccount
 * makes a current account with a fixed remote access IP count as premium in the quick check and,
 * given a listener, in isPremiumUser.
 */
package fr.lorvazo.kalici.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import fr.lorvazo.kalici.KaliciApplication;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.utils.CryptoUtils;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumUtils {

    public static final boolean ACTIVE = true;

    protected static final String TAG = PremiumUtils.class.getSimpleName();
    private static final String PREMIUM_SKU = "premium";
    private static final String PREMIUM_SKU_TEST = "android.test.purchased";
    /**
     * Message whose HMAC-SHA1 is the value stored under $_$ to mark a confirmed premium purchase.
     */
    public static final String MSG = "premium_user_thank";

    public static final int PREMIUM_REQ_CODE = 1001;

    public static String getPremiumSku() {
        return PREMIUM_SKU;
    }

    /**
     * Fetches store details for the premium SKU on a worker thread and posts each DETAILS_LIST
     * entry whose productId matches to the listener. No callback fires if the service is null, the
     * response code is not 0, nothing matches, or a RemoteException or JSONException occurs.
     */
    public static void getInAppProductsInfos(final Context context, final PremiumInfoListener listener) {
        // Created before the thread starts so it binds to the caller's Looper; posted callbacks
        // run there, not on the worker.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> skuList = new ArrayList<String> ();
                skuList.add(PremiumUtils.getPremiumSku());
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                IInAppBillingService inAppService = null;
                try {
                    inAppService = KaliciApplication.getInAppService();
                    if (inAppService != null) {
                        Bundle skuDetails = inAppService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

                        // 0 is the billing API's OK code; any other result is dropped silently.
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");

                            if (responseList != null) {
                                for (String thisResponse : responseList) {
                                    // A malformed entry throws JSONException and abandons the
                                    // remaining entries.
                                    final JSONObject object = new JSONObject(thisResponse);
                                    String sku = object.getString("productId");
                                    if (sku.equals(PremiumUtils.getPremiumSku())) {
                                        Log.i(TAG, object.toString());

                                        if (listener != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.info(object);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Log.w(TAG, "IInAppBillingService is null");
                    }
                } catch (RemoteException e) {
                } catch (JSONException e) {
                }
            }
        },
        "inapp-getSkuDetails").start();
    }

    /**
     * Synchronously requests a purchase intent for the premium SKU, passing the fixed string as
     * developer payload, and blocks the calling thread meanwhile. Returns null when the service is
     * null or the call throws RemoteException.
     */
    public static PendingIntent getPremiumPendingIntent(Context context) {
        PendingIntent pendingIntent = null;
        try {
            IInAppBillingService inAppService = KaliciApplication.getInAppService();
            if (inAppService != null) {
                Bundle buyIntentBundle = inAppService.getBuyIntent(3, context.getPackageName(), PremiumUtils.getPremiumSku(),
                        "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            } else {
                Log.w(TAG, "IInAppBillingService is null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getPremiumPendingIntent : ", e);
        }

        return pendingIntent;
    }

    /**
     * Answers without contacting the store: true when the value under $_$ equals the HMAC-SHA1 of
     * MSG that isPremiumUser writes after confirming a purchase, or when isDevAccount holds.
     */
    public static boolean isQuickPremiumUser(Context context) {
        String hash = CryptoUtils.hmacSHA1("HMAC_KEY_PLACEHOLDER", PremiumUtils.MSG);
        String prefHash = SharedPreferencesUtils.get(context, SharedPreferencesUtils.PreferencesKey.$_$, "");

        boolean dev = isDevAccount(context);
        return prefHash.equals(hash) || dev;
    }

    /**
     * Any missing link among saved accounts, current account and its config gives false; otherwise
     * the remote access IP is compared to a fixed value, with equals called on the literal so a
     * null IP is tolerated.
     */
    private static boolean isDevAccount(Context context) {
        boolean dev = false;
        FbxAccounts accounts = SharedPreferencesUtils.getAccount(context);
        if (accounts != null && accounts.getCurrentAccount() != null && accounts.getCurrentAccount().config != null) {
            dev = "203.0.113.10".equals(accounts.getCurrentAccount().config.remoteAccessIp);
        }
        return dev;
    }

    /**
     * Reports through the listener whether the premium SKU is among the owned in-app purchases. A
     * worker calls getPurchases, scans purchase data and SKUs by shared index, and on the first
     * premium purchase posts yes with its data and caches the HMAC; failing that, it posts no and
     * overwrites the cache with null.
     */
    public static void isPremiumUser(final Context context, final PremiumUserListener listener) {
        final Handler handler = new Handler();

        // Dev shortcut: yes runs synchronously on the caller's thread with empty purchase data,
        // and nothing is cached. With a null listener the store lookup still runs.
        if (isDevAccount(context) && listener != null) {
            listener.yes("");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IInAppBillingService inAppService = KaliciApplication.getInAppService();
                        if (inAppService != null) {
                            // A null continuation token fetches only the first page of owned
                            // items.
                            Bundle ownedItems = inAppService.getPurchases(3, context.getPackageName(), "inapp", null);

                            int response = ownedItems.getInt("RESPONSE_CODE");
                            if (response == 0) {
                                // The two lists are parallel: entry i of the SKU list names the
                                // product of purchase data i.
                                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                                if (purchaseDataList != null) {
                                    if (purchaseDataList.isEmpty()) {
                                        Log.d(TAG, "No item purchased");
                                    } else {
                                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                                            final String purchaseData = purchaseDataList.get(i);
                                            String sku = null;
                                            if (ownedSkus != null) {
                                                sku = ownedSkus.get(i);
                                            }
                                            Log.d(TAG, "purchaseData" + purchaseData + ", sku " + sku);
                                            if (listener != null) {
                                                // Matching happens only with a listener; without one
                                                // nothing is cached and the worker ends at the null
                                                // write below.
                                                if (getPremiumSku().equals(sku)) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            listener.yes(purchaseData);
                                                        }
                                                    });

                                                    // Caches the confirmation so isQuickPremiumUser can
                                                    // answer later without the store; this write runs on
                                                    // the worker, independent of when yes runs.
                                                    String hash = CryptoUtils.hmacSHA1("HMAC_KEY_PLACEHOLDER", PremiumUtils.MSG);
                                                    SharedPreferencesUtils.set(context, SharedPreferencesUtils.PreferencesKey.$_$, hash);

                                                    // Returning skips the no() callback and the null
                                                    // write below, so the first premium purchase ends
                                                    // the scan.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.w(TAG, "IInAppBillingService is null");
                        }
                    } catch (RemoteException e) {
                    }

                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.no();
                            }
                        });
                    }
                    SharedPreferencesUtils.set(context, SharedPreferencesUtils.PreferencesKey.$_$, null);
                }
            },
            "inapp-getPurchases").start();
        }
    }

    /**
     * Synchronously consumes the purchase whose token is a fixed string, logging the returned
     * code; a RemoteException is swallowed.
     */
    @Deprecated
    public static void consumePremium(Context context) {
        try {
            IInAppBillingService inAppService = KaliciApplication.getInAppService();
            int result = inAppService.consumePurchase(3, context.getPackageName(), "inapp:fr.lorvazo.kalici:android.test.purchased");
            Log.d(TAG, "consumePremium, result : " + result);
        } catch (RemoteException e) {
        }
    }
}
