package phone;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.billing.StoreStandInService;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

import standin.FreeboxStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric, set as a phone has it: Wi-Fi connected, the store's billing
 * service bound to the store stand-in, and every HTTP request of the app sent to the Freebox stand-in
 * through the JVM proxy setting (the app's own addresses stay as they are).
 */
public final class Phone {

    /** The Freebox on the phone's network, new for each run. */
    public static FreeboxStandIn box;

    private Phone() {
    }

    /** Called before the app's own onCreate, as the phone is there before the app starts. */
    static void setUp(Application app) {
        if (box != null) {
            box.stop();
        }
        box = new FreeboxStandIn();
        try {
            box.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        box.useAsHttpProxy();
        setWifi(app, true);
        StoreStandInService.OWNED_PRODUCTS.clear(); // each run starts with the store unpaid
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        store.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", StoreStandInService.class.getName()),
                new StoreStandInService.Store());
    }

    /** Connects the phone to Wi-Fi, or leaves it on mobile data. */
    public static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                connected ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Lets the app's background calls and their main-thread callbacks run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
