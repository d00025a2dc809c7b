package fr.lorvazo.kalici.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.vending.billing.StoreStandInService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void storeUnpaid() {
        StoreStandInService.OWNED_PRODUCTS.clear();
    }

    @Test
    public void unpaidStoreShowsThePriceAndBuyingDoesNotGoThrough() {
        MainActivity a = launchedAt(3);
        Button buy = (Button) a.findViewById(R.id.premium_button);
        String label = a.getString(R.string.premium_button) + " 2,99 €";
        Await.until(() -> label.contentEquals(buy.getText()));
        assertTrue(buy.isEnabled());

        buy.performClick();
        Phone.settle(500);

        assertNull(shadowOf(a).getLastIntentSenderRequest());
        assertFalse(PremiumUtils.isQuickPremiumUser(a));
        openDrawer(a);
        assertEquals(View.GONE, a.findViewById(R.id.premium_info).getVisibility());
    }

    @Test
    public void paidStoreShowsThePremiumUserAndTheDrawerItsInfo() {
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
        StoreStandInService.OWNED_PRODUCTS.add("premium");
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium\",\"purchaseState\":0}");
        Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(a, PremiumUtils.PREMIUM_REQ_CODE, Activity.RESULT_OK, result);

        Await.until(() -> shows(a.getWindow().getDecorView(), a.getString(R.string.premium_user)));
        openDrawer(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.premium_info).getVisibility());
    }

    @Test
    public void ratingPromptAppearsOnceAtTheTenthLaunch() {
        Await.associated();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.set(app, SharedPreferencesUtils.PreferencesKey.LAST_DOWNLOAD_ADDED, 1L);
        SharedPreferencesUtils.set(app, SharedPreferencesUtils.PreferencesKey.NB_LAUNCH, 8);

        Await.launched();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Activity tenth = Await.launched();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tenth.getString(R.string.rate_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle(100);
        Intent store = shadowOf(tenth).getNextStartedActivity();
        assertEquals("market://details?id=fr.lorvazo.kalici", store.getDataString());

        ShadowAlertDialog.reset();
        Await.launched();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static MainActivity launchedAt(int section) {
        Await.associated();
        MainActivity a = (MainActivity) Await.launched();
        ExpandableListView drawer = (ExpandableListView) a.findViewById(R.id.nav_drawer);
        drawer.performItemClick(null, section, section);
        Phone.settle(300);
        return a;
    }

    private static void openDrawer(MainActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        View screen = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(canvas); // frames of the drawer's slide
            return a.isDrawerOpen();
        });
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
