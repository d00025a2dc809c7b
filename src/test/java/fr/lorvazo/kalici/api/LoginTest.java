/*
 * Robolectric tests of pairing the app with a box and keeping its session. Each test drives the
 * login or connection RPC singleton against Phone.box, then checks what shared preferences or the
 * error listeners received. Results arrive asynchronously, so every check first waits with
 * Await.until on a value that a callback or listener sets. Switches on Phone.box
 * (denyAuthorizations, stop, expireSessions) are set before the call they are meant to affect.
 */
package fr.lorvazo.kalici.api;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.AbstractApiRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxConnectionRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxLoginRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.ConnectionStatus;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;
import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The Robolectric application: it starts the RPCs and is used to read preferences and strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void associationSavesAnAccountAndASecondOneAddsAnother() {
        // Await.associated runs a full pairing. The account is then read back from shared
        // preferences rather than from memory, so saving is checked too.
        Await.associated();

        FbxAccounts saved = SharedPreferencesUtils.getAccount(context);
        assertEquals(1, saved.accounts.size());
        FbxAccounts.Account account = saved.getCurrentAccount();
        assertFalse(account.appToken.isEmpty());
        assertFalse(account.sessionToken.isEmpty());
        assertEquals("127.0.0.1", account.status.ipv4);
        assertEquals(Phone.box.port(), account.config.remoteaccessPort);
        assertEquals(Phone.box.uid, account.uid);

        // A second pairing with the same box must add an account, not replace the first one: there
        // are then two, the current one has id 1, and each has its own app token.
        Await.associated();

        saved = SharedPreferencesUtils.getAccount(context);
        assertEquals(2, saved.accounts.size());
        assertEquals(1, saved.getCurrentAccount().id);
        assertNotEquals(saved.accounts.get(0).appToken, saved.accounts.get(1).appToken);
    }

    @Test
    public void refusedAssociationEndsInTheDeniedError() {
        // Set before discovery so that the box refuses the pending authorization request.
        Phone.box.denyAuthorizations = true;
        // The listener is registered before the call, so no error reported during discovery is
        // missed.
        AtomicReference<String> error = errors();

        // On success the callback writes "authorized" into the same reference, so an unexpected
        // success fails the assertion with a wrong message instead of a timeout.
        FreeboxLoginRpc.getInstance().discoveryHttp(context, true, () -> error.set("authorized"));

        Await.until(() -> error.get() != null);
        assertEquals(context.getString(R.string.authorization_request_denied), error.get());
        // A refused pairing must leave no account behind.
        assertTrue(AbstractApiRpc.getAccounts().accounts.isEmpty());
    }

    @Test
    public void aBoxLostDuringOrBeforeTheAssociationEndsItInAnErrorWithNoAccountLeft() {
        AtomicReference<String> error = errors();
        FreeboxLoginRpc.getInstance().discoveryHttp(context, true, () -> error.set("authorized"));
        // Waits until the pending account holds its app token: the box has answered the first
        // request, and the app is now waiting for the owner's answer.
        Await.until(() -> AbstractApiRpc.getAccounts() != null && !AbstractApiRpc.getAccounts().accounts.isEmpty()
                && AbstractApiRpc.getAccounts().getLastAccount().appToken != null);
        Phone.box.stop(); // while the box's owner has not answered yet
        Await.until(() -> error.get() != null);
        assertEquals(context.getString(R.string.error_socket), error.get());
        assertTrue(AbstractApiRpc.getAccounts().accounts.isEmpty());

        // Cleared so that the wait below sees only the error from the second attempt.
        error.set(null);
        // With the box stopped, a new discovery must end in the socket error as well.
        FreeboxLoginRpc.getInstance().discoveryHttp(context, true, () -> error.set("authorized"));
        Await.until(() -> error.get() != null);
        assertEquals(context.getString(R.string.error_socket), error.get());
    }

    @Test
    public void aPendingAuthorizationLeavesTheMainThreadFree() throws InterruptedException {
        AtomicBoolean authorized = new AtomicBoolean();
        FreeboxLoginRpc.getInstance().discoveryHttp(context, true, () -> authorized.set(true));
        // Ten seconds are allowed for the authorization to come through.
        long end = System.currentTimeMillis() + 10000;
        while (!authorized.get() && System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            // Runs every task queued on the main looper. A task that waited on the box would make
            // this pass slow.
            shadowOf(Looper.getMainLooper()).idle();
            // Each idle pass must finish within 1.5 s. A longer pass means the main thread was
            // held waiting for the box.
            assertTrue("main thread blocked", System.currentTimeMillis() - start < 1500);
            // A short pause lets background threads progress between passes.
            Thread.sleep(20);
        }
        assertTrue(authorized.get());
    }

    @Test
    public void staleSessionIsRenewedAndTheCallGetsItsResult() {
        Await.associated();
        String oldSession = AbstractApiRpc.getSessionToken();
        // Invalidates the session on the box, so the next call is rejected until the app logs in
        // again.
        Phone.box.expireSessions();

        AtomicReference<ConnectionStatus> status = new AtomicReference<>();
        // The status call must succeed after the session is renewed: the callback gets a
        // ConnectionStatus, not an error.
        FreeboxConnectionRpc.getInstance().getStatus(context, status::set);

        Await.until(() -> status.get() != null);
        assertEquals("127.0.0.1", status.get().ipv4);
        assertNotNull(AbstractApiRpc.getSessionToken());
        // A different token shows that a new session was opened; the old one was not reused.
        assertNotEquals(oldSession, AbstractApiRpc.getSessionToken());
    }

    /** The last error the app reports from now on. */
    private static AtomicReference<String> errors() {
        AtomicReference<String> error = new AtomicReference<>();
        // Normal and fatal errors go to the same reference, so it holds whichever was reported
        // last. Nothing here removes the listener once it is added.
        FreeboxRpc.addErrorListener(new IErrorListener() {
            @Override
            public void onError(String message) {
                error.set(message);
            }

            @Override
            public void onFatalError(String message) {
                error.set(message);
            }
        });
        return error;
    }
}
