/*
 * At startup the application context is kept in a static, an analytics tracker is built from a
 * string resource, and the store's billing service is bound. The connection callbacks keep the
 * static billing handle that getInAppService returns.
 */
package fr.lorvazo.kalici;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Keeps the application context, the analytics tracker and the store's billing service.
 */
public class KaliciApplication extends Application {

    public static Tracker tracker;

    private static Context sContext;

    private static IInAppBillingService sInAppService;

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binding completes asynchronously after bindService. Until this runs, and again
            // after a disconnect, getInAppService returns null, so callers must handle null.
            sInAppService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sInAppService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the service intent explicit, which bindService requires on
        // newer Android versions.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static IInAppBillingService getInAppService() {
        return sInAppService;
    }
}
