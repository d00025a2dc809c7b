package fr.lorvazo.kalici;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.StoreStandInService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import fr.lorvazo.kalici.api.freebox.FreeboxLoginRpc;
import fr.lorvazo.kalici.billing.PremiumUserListener;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import phone.Phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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

    /** Lets the app run until the condition holds, the clock moving on 200 ms and a frame drawn each time, so animations run. */
    public static void untilDrawn(Activity activity, BooleanSupplier condition) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            screen.draw(canvas);
            return condition.getAsBoolean();
        });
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

    /** Associates the app, launches it and opens that section from the drawer. */
    public static MainActivity launchedAt(int section) {
        associated();
        MainActivity a = (MainActivity) launched();
        ((ExpandableListView) a.findViewById(R.id.nav_drawer)).performItemClick(null, section, section);
        Phone.settle(300);
        return a;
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
