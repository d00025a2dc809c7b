/*
 * Keeps the Freebox account set shared by every RPC subclass in a lazily loaded static field, and
 * offers read helpers for the current account's fields. Each helper goes through getAccounts(), so
 * the first call loads the accounts from shared preferences through the application context. Each
 * helper returns a fixed fallback when there is no current account. Subclasses read the session
 * token, base URL and stored config or status from here when building requests.
 */
package fr.lorvazo.kalici.api.freebox;

import android.util.Log;

import fr.lorvazo.kalici.KaliciApplication;
import fr.lorvazo.kalici.models.freebox.ConnectionConfig;
import fr.lorvazo.kalici.models.freebox.ConnectionStatus;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

public abstract class AbstractApiRpc {

    /**
     * Static, so every subclass reads the same object. It stays null until getAccounts() loads it
     * or createAccounts() replaces it.
     */
    private static FbxAccounts mFbxAccounts = null;

    public static FbxAccounts getAccounts() {
        // If loading returns null, the field stays null, and the next call reads shared
        // preferences again.
        if (mFbxAccounts == null) {
            mFbxAccounts = SharedPreferencesUtils.getAccount(KaliciApplication.getAppContext());
        }
        return mFbxAccounts;
    }

    /**
     * Throws away any cached accounts and installs an empty set in their place; nothing is saved
     * here.
     */
    public static FbxAccounts createAccounts() {
        mFbxAccounts = new FbxAccounts();
        return mFbxAccounts;
    }

    /**
     * Fallbacks differ by field: null for config and status, an empty string for version, name and
     * tokens, "/" for the base URL, and 0 for the id.
     */
    protected static ConnectionConfig getConfig() {
        return getAccounts() != null && getAccounts().getCurrentAccount() != null ? getAccounts().getCurrentAccount().config : null;
    }

    protected static ConnectionStatus getStatus() {
        return getAccounts() != null && getAccounts().getCurrentAccount() != null ? getAccounts().getCurrentAccount().status : null;
    }

    protected static String getApiVersion() {
        return getAccounts() != null ? getAccounts().getCurrentAccount() != null ? getAccounts().getCurrentAccount().apiVersion : "" : "";
    }

    protected static String getApiBaseUrl() {
        return getAccounts() != null ? getAccounts().getCurrentAccount() != null ? getAccounts().getCurrentAccount().apiBaseUrl : "/" : "/";
    }

    protected static String getAccountName() {
        return getAccounts() != null ? getAccounts().getCurrentAccount() != null ? getAccounts().getCurrentAccount().name : "" : "";
    }

    protected static String getAppToken() {
        FbxAccounts.Account currentAccount = getAccounts().getCurrentAccount();
        if (null != currentAccount){
            Log.d("", "getAppToken(" + currentAccount.name +")");
        }
        return currentAccount != null ? currentAccount.appToken : "";
    }

    public static String getSessionToken() {
        return getAccounts() != null ? getAccounts().getCurrentAccount() != null ? getAccounts().getCurrentAccount().sessionToken : "" : "";
    }

    protected static int getAccountId() {
        return getAccounts().getCurrentAccount() != null ? getAccounts().getCurrentAccount().id : 0;
    }

    /**
     * Changes the current field of the cached accounts in memory only; this method makes no save
     * call.
     */
    protected static void setCurrentAccountId(int newAccountId) {
        getAccounts().current = newAccountId;
    }
}
