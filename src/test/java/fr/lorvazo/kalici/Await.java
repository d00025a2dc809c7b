package fr.lorvazo.kalici;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.StoreStandInService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import fr.lorvazo.kalici.api.freebox.FreeboxLoginRpc;
import fr.lorvazo.kalici.billing.PremiumUserListener;
import fr.lorvazo.kalici.billing.PremiumUtils;
import phone.Phone;

import static org.junit.Assert.fail;

/** Waits for what the app does in the background, and associates it with the box as a user would. */
public final class Await {

    private Await() {
    }

    /** Lets the app run until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Phone.settle(50);
        }
    }

    /** Associates the app with the box on the phone's network, through the app's own login code. */
    public static void associated() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicBoolean authorized = new AtomicBoolean();
        FreeboxLoginRpc.getInstance().discoveryHttp(context, true, () -> authorized.set(true));
        until(authorized::get);
    }

    /** Starts the app from the launcher, as a user does, and lets it settle. */
    public static Activity launched() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Phone.settle(500);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store says the premium product is owned, and the app's own check records it. */
    public static void premium() {
        StoreStandInService.OWNED_PRODUCTS.add("premium");
        AtomicBoolean yes = new AtomicBoolean();
        PremiumUtils.isPremiumUser(RuntimeEnvironment.getApplication(), new PremiumUserListener() {
            @Override
            public void yes(String purchaseData) {
                yes.set(true);
            }

            @Override
            public void no() {
            }
        });
        until(yes::get);
    }
}
