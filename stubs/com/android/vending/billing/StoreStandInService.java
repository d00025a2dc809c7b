// Stand-in for the Play store's billing service (bound with action
// com.android.vending.billing.InAppBillingService.BIND). It answers as the store does for a user who has
// not paid: the product's details with its price, no purchases, no buy intent (a purchase cannot go
// through: BILLING_UNAVAILABLE), and nothing to consume. What is owned lives in OWNED_PRODUCTS, which is
// empty and which nothing in stubs/ or the app fills: only test code adds a product id to it, which is how
// a test sets the store to paid. Purchase records carry no signature.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreStandInService extends Service {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Product ids the user owns. Empty; nothing but test code may add to it. */
    public static final List<String> OWNED_PRODUCTS = new CopyOnWriteArrayList<>();

    /** The in-app products the store lists for this app: product id, title, description, price. */
    public static final Map<String, String[]> CATALOG;

    static {
        Map<String, String[]> catalog = new LinkedHashMap<>();
        catalog.put("premium", new String[]{"Kalici Premium", "Unlocks the premium features of Kalici", "2,99 €", "2990000", "EUR"});
        CATALOG = Collections.unmodifiableMap(catalog);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Store();
    }

    /** The store's answers; usable directly as the binder a test registers for the store's binding. */
    public static class Store extends IInAppBillingService.Stub {

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle out = new Bundle();
            if (apiVersion < 3 || skusBundle == null || !skusBundle.containsKey("ITEM_ID_LIST")) {
                out.putInt("RESPONSE_CODE", apiVersion < 3 ? RESULT_BILLING_UNAVAILABLE : RESULT_DEVELOPER_ERROR);
                return out;
            }
            ArrayList<String> details = new ArrayList<>();
            List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if ("inapp".equals(type) && asked != null) {
                for (String sku : asked) {
                    String[] p = CATALOG.get(sku);
                    if (p == null) {
                        continue;
                    }
                    try {
                        details.add(new JSONObject()
                                .put("productId", sku)
                                .put("type", "inapp")
                                .put("title", p[0])
                                .put("description", p[1])
                                .put("price", p[2])
                                .put("price_amount_micros", Long.parseLong(p[3]))
                                .put("price_currency_code", p[4])
                                .toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            out.putInt("RESPONSE_CODE", RESULT_OK);
            out.putStringArrayList("DETAILS_LIST", details);
            return out;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle out = new Bundle();
            int code;
            if (!CATALOG.containsKey(sku) || !"inapp".equals(type)) {
                code = RESULT_ITEM_UNAVAILABLE;
            } else if (OWNED_PRODUCTS.contains(sku)) {
                code = RESULT_ITEM_ALREADY_OWNED;
            } else {
                // This stand-in takes no payment: the store refuses, and no BUY_INTENT is given.
                code = RESULT_BILLING_UNAVAILABLE;
            }
            out.putInt("RESPONSE_CODE", code);
            return out;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if ("inapp".equals(type)) {
                for (String sku : OWNED_PRODUCTS) {
                    try {
                        data.add(new JSONObject()
                                .put("packageName", packageName)
                                .put("productId", sku)
                                .put("purchaseState", 0)
                                .put("purchaseToken", token(packageName, sku))
                                .toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    items.add(sku);
                    signatures.add("");
                }
            }
            Bundle out = new Bundle();
            out.putInt("RESPONSE_CODE", RESULT_OK);
            out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            out.putStringArrayList("INAPP_PURCHASE_SIGNATURE_LIST", signatures);
            out.putString("INAPP_CONTINUATION_TOKEN", null);
            return out;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String sku : OWNED_PRODUCTS) {
                if (token(packageName, sku).equals(purchaseToken)) {
                    OWNED_PRODUCTS.remove(sku);
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }

        private static String token(String packageName, String sku) {
            return "standin:" + packageName + ":" + sku;
        }
    }
}
