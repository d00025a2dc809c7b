package fr.lorvazo.kalici;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import fr.lorvazo.kalici.api.freebox.FreeboxLoginRpc;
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
}
