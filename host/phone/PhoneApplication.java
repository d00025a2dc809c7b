package phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.lorvazo.kalici.KaliciApplication;

/**
 * The app as the phone starts it: the phone's part is set up first, then the app's own onCreate runs.
 * Each run is a new process for the app, so the static state an earlier run left in this JVM is cleared.
 */
public class PhoneApplication extends KaliciApplication {

    @Override
    public void onCreate() {
        newProcess();
        Phone.setUp(this);
        super.onCreate();
    }

    private static void newProcess() {
        try {
            reset("fr.lorvazo.kalici.api.freebox.AbstractApiRpc", "mFbxAccounts", null);
            reset("fr.lorvazo.kalici.api.freebox.FreeboxRpc", "FREEBOX_IP", "mafreebox.freebox.fr");
            reset("fr.lorvazo.kalici.api.freebox.FreeboxRpc", "FREEBOX_PORT", 80);
            reset("fr.lorvazo.kalici.api.freebox.FreeboxRpc", "LOCAL_INSTANCE", null);
            reset("fr.lorvazo.kalici.api.freebox.FreeboxRpc", "DISTANT_INSTANCE", null);
            reset("fr.lorvazo.kalici.api.freebox.FreeboxRpc", "eListener", new CopyOnWriteArrayList<>());
            reset("fr.lorvazo.kalici.services.NotificationDownloadsService", "sDownloadingItems", new ArrayList<>());
            reset("fr.lorvazo.kalici.services.NotificationDownloadsService", "updateInterval",
                    field("fr.lorvazo.kalici.services.NotificationDownloadsService", "DEFAULT_UPDATE_INTERVAL").get(null));
            reset("fr.lorvazo.kalici.models.KaliciPattern", "INSTANCE", null);
            reset("fr.lorvazo.kalici.utils.KaliciClearName", "sEnabled", null);
            reset("fr.lorvazo.kalici.utils.RatingUtils", "sShown", false);
            reset("fr.lorvazo.kalici.ui.activities.MainActivity", "mHandler", null);
            reset("de.keyboardsurfer.android.widget.crouton.Manager", "INSTANCE", null);
            // Glide keeps its disk cache in a static of its own, still pointing at an earlier run's cache folder.
            reset("com.bumptech.glide.Glide", "glide", null);
            reset("com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper", "wrapper", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void reset(String className, String name, Object value) throws ReflectiveOperationException {
        field(className, name).set(null, value);
    }
}
