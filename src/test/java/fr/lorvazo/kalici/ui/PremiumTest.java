/*
 * Checks the premium flow against StoreStandInService, where the OWNED_PRODUCTS set decides
 * whether premium is reported as owned. Tests cover the buy button with its price, the drawer's
 * premium info, a purchase result handed to the activity, and the rating prompt driven by the
 * launch count in the preferences.
 */
package fr.lorvazo.kalici.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StoreStandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;
import phone.Phone;

import static fr.lorvazo.kalici.Await.launchedAt;
import static fr.lorvazo.kalici.Screen.ok;
import static fr.lorvazo.kalici.Screen.openDrawer;
import static fr.lorvazo.kalici.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void unpaidStoreShowsThePriceAndBuyingDoesNotGoThrough() {
        // Section 3 holds the buy button; its label gets the price once the store answers.
        MainActivity a = launchedAt(3);
        Button buy = (Button) a.findViewById(R.id.premium_button);
        String label = a.getString(R.string.premium_button) + " 2,99 €";
        Await.until(() -> label.contentEquals(buy.getText()));
        assertTrue(buy.isEnabled());

        buy.performClick();
        Phone.settle(500);

        // No intent sender request means no purchase screen was opened.
        assertNull(shadowOf(a).getLastIntentSenderRequest());
        assertFalse(PremiumUtils.isQuickPremiumUser(a));
        openDrawer(a);
        assertEquals(View.GONE, a.findViewById(R.id.premium_info).getVisibility());
    }

    @Test
    public void paidStoreShowsThePremiumUserAndTheDrawerItsInfo() {
        // Marked owned before launch so the first store query already sees premium.
        StoreStandInService.OWNED_PRODUCTS.add("premium");
        MainActivity a = launchedAt(3);
        Button buy = (Button) a.findViewById(R.id.premium_button);
        Await.until(() -> a.getString(R.string.premium_user_button).contentEquals(buy.getText()));
        assertFalse(buy.isEnabled());

        openDrawer(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.premium_info).getVisibility());
    }

    @Test
    public void purchaseConfirmedByTheStoreIsRecorded() throws Exception {
        MainActivity a = launchedAt(0);
        // Added after launch, so only the result handled below can turn the screen premium.
        StoreStandInService.OWNED_PRODUCTS.add("premium");
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\",\"purchaseState\":0}");
        // onActivityResult is protected on Activity, so it is reached by reflection; invoking it
        // on the instance runs the app's override.
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        // RESPONSE_CODE 0 and purchaseState 0 make this a successful purchase of "premium".
        onResult.invoke(a, PremiumUtils.PREMIUM_REQ_CODE, Activity.RESULT_OK, result);

        Await.until(() -> texts(a).contains(a.getString(R.string.premium_user)));
        openDrawer(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.premium_info).getVisibility());
    }

    @Test
    public void ratingPromptAppearsOnceAtTheTenthLaunch() {
        Await.associated();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.set(app, SharedPreferencesUtils.PreferencesKey.LAST_DOWNLOAD_ADDED, 1L);
        // NB_LAUNCH starts at 8, so the first launch below shows no prompt and the second, the
        // tenth, does.
        SharedPreferencesUtils.set(app, SharedPreferencesUtils.PreferencesKey.NB_LAUNCH, 8);

        Await.launched();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Activity tenth = Await.launched();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tenth.getString(R.string.rate_message), shadowOf(prompt).getMessage().toString());
        // Accepting opens the app's store page.
        ok();
        Intent store = shadowOf(tenth).getNextStartedActivity();
        assertEquals("market://details?id=fr.lorvazo.kalici", store.getDataString());

        // After the reset, a third launch must record no dialog, so the prompt appears once.
        ShadowAlertDialog.reset();
        Await.launched();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
