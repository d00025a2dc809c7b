/*
 * Shared base for the Freebox API clients. It keeps one process-wide box address (host and port),
 * builds Retrofit clients against that address and handles failed calls. The address starts at the
 * local host name and moves between local and distant modes through setFreeboxAddr, which also
 * drops both cached RestAdapters so the next getClient follows the change. init runs on a
 * background thread: it sets the distant address, then probes the local network and may switch to
 * local mode. Subclasses pass Retrofit failures to handleFailure, which may change address or
 * session and re-run the request, or broadcast the problem to the static IErrorListener list.
 */
package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import fr.lorvazo.kalici.KaliciApplication;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.converter.BinaryConverter;
import fr.lorvazo.kalici.models.freebox.ApiVersion;
import fr.lorvazo.kalici.models.freebox.ConnectionStatus;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.services.NotificationDownloadsService;
import fr.lorvazo.kalici.ui.listeners.AuthListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;
import fr.lorvazo.kalici.ui.listeners.InitFbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;
import fr.lorvazo.kalici.utils.NetworkUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class FreeboxRpc extends AbstractApiRpc {

    private static final String TAG = FreeboxRpc.class.getSimpleName();

    private static final RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.BASIC;
    /**
     * Host name used for local mode. isLocalAccess compares the current address with it, so any
     * other value means distant mode.
     */
    public static final String LOCAL_FREEBOX_IP = "mafreebox.freebox.fr";

    /**
     * Name of the request header that carries the session token in every interface method of the
     * subclasses shown.
     */
    public static final String X_FBX_APP_AUTH = "X-Fbx-App-Auth";

    public static final String ERROR = "fr.lorvazo.kalici.ERROR";
    public static final String ERRORFATAL = "fr.lorvazo.kalici.ERRORFATAL";

    /**
     * Current host, shared by every subclass; only setFreeboxAddr assigns it after class load.
     */
    private static String FREEBOX_IP = LOCAL_FREEBOX_IP;
    protected static int DEFAULT_FREEBOX_PORT = 80;
    /**
     * Current port: reset to 80 when switching to local mode, and taken from the account or config
     * remote access port in distant mode.
     */
    protected static int FREEBOX_PORT = DEFAULT_FREEBOX_PORT;

    /**
     * Listeners notified by error and fatal. The list is copy-on-write, so the notification loops
     * can run while other threads add or remove listeners.
     */
    protected static CopyOnWriteArrayList<IErrorListener> eListener;

    public static final String ACTION_RETRIEVE_TORRENTS = "fr.lorvazo.kalici.ACTION_RETRIEVE_TORRENTS";

    public static final String RETRIEVE_TORRENTS = "fr.lorvazo.kalici.RETRIEVE_TORRENTS";

    public static final String ACTION_RETRIEVE_TORRENT = "fr.lorvazo.kalici.ACTION_RETRIEVE_TORRENT";

    public static final String RETRIEVE_TORRENT = "fr.lorvazo.kalici.RETRIEVE_TORRENT";

    /**
     * Login client bound to the local host name with no port or API path. It serves the presence
     * probe whatever the current address is.
     */
    protected static FreeboxLoginRpc.FbxLogin fbxLogin;

    // instance du rest adapter Local/distant
    private static RestAdapter LOCAL_INSTANCE;
    /**
     * Both stay null until first use and are set back to null by setFreeboxAddr, so an adapter
     * built for an old endpoint is not reused after an address change.
     */
    private static RestAdapter DISTANT_INSTANCE;

    static {
        eListener = new CopyOnWriteArrayList<>();

        // The endpoint is the bare local host name and does not depend on FREEBOX_PORT or the API
        // version, so this client does not follow address changes.
        RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(LOG_LEVEL)
                .setEndpoint("http://" + LOCAL_FREEBOX_IP)
                .build();

        fbxLogin = restAdapter.create(FreeboxLoginRpc.FbxLogin.class);
    }

    protected FreeboxRpc() {
    }

    protected String getLocalUrl() {
        return "http://" + LOCAL_FREEBOX_IP + ":" + FREEBOX_PORT + getApiBaseUrl() + "v" + getApiVersion();
    }

    protected String getDistantUrl() {
        // In local mode FREEBOX_IP is the local host name, so no distant URL can be formed.
        // getClient only reaches this method through getDistantRestAdapter when not in local mode.
        if (isLocalAccess()) {
            throw new IllegalStateException("getDistantUrl must be called in distant mode");
        }

        return "http://" + FREEBOX_IP + ":" + FREEBOX_PORT + getApiBaseUrl() + "v" + getApiVersion();
    }

    /**
     * Builds the URL from the current address. It first moves to distant mode when Wi-Fi is off
     * but the address is still the local host name. When no connection status is cached as up,
     * setFreeboxDistantAddr changes the address only after its status request returns, so the URL
     * built here can still name the local host.
     */
    protected String getBaseUrl(Context context) {
        String ip = getFbxIP();
        boolean isWifiConnected = NetworkUtils.isWifiConnected(context);
        if (!isWifiConnected && ip.equals(LOCAL_FREEBOX_IP)) {
            Log.i(TAG, "No Wifi found, set distant address");
            setFreeboxDistantAddr();
        }
        return "http://" + getFbxIP() + ":" + FREEBOX_PORT + getApiBaseUrl() + "v" + getApiVersion();
    }

    /**
     * Login client for the current address, unlike the static fbxLogin, which is bound to the
     * local host.
     */
    public FreeboxLoginRpc.FbxLogin getFbxLoginDist() {
        return getClient(FreeboxLoginRpc.FbxLogin.class);
    }

    public static boolean isLocalAccess() {
        return LOCAL_FREEBOX_IP.equals(getFbxIP());
    }

    /**
     * Each accessor asks getClient for a new proxy of its interface, built over the cached adapter
     * of the current mode.
     */
    public FreeboxDownloadRpc.FbxDownload getFbxDl() {
        return getClient(FreeboxDownloadRpc.FbxDownload.class);
    }

    public FreeboxConnectionRpc.FbxConnection getFbxConn() {
        return getClient(FreeboxConnectionRpc.FbxConnection.class);
    }

    public FreeboxWifiRpc.FbxWifi getFbxWifi() {
        return getClient(FreeboxWifiRpc.FbxWifi.class);
    }

    public FreeboxFileRpc.FbxFile getFbxFile() {
        return getClient(FreeboxFileRpc.FbxFile.class);
    }

    public FreeboxShareRpc.FbxShare getFbxShare() {
        return getClient(FreeboxShareRpc.FbxShare.class);
    }

    public FreeboxAirMediaRpc.FbxAirMedia getFbxAirMedia() {
        return getClient(FreeboxAirMediaRpc.FbxAirMedia.class);
    }


    /**
     * Chooses the cached adapter for the current mode and creates a proxy for the given interface.
     * In distant mode an empty host only leaves a Crashlytics breadcrumb; the adapter is still
     * built and used.
     */
    public <T> T getClient(Class<T> interfaze) {

        RestAdapter restAdapter;

        if (isLocalAccess()) {
            restAdapter = getLocalRestAdapter();
        } else {
            if (TextUtils.isEmpty(getFbxIP())) {
                Crashlytics.log("Try to retrieve a distant client for '" + interfaze.getName() + "' with a empty Freebox ip");
            }
            restAdapter = getDistantRestAdapter();
        }

        return restAdapter.create(interfaze);
    }

    /**
     * Built lazily from getLocalUrl. setFreeboxAddr clears it, so the endpoint follows the current
     * port.
     */
    public RestAdapter getLocalRestAdapter() {
        if (LOCAL_INSTANCE == null) {
            LOCAL_INSTANCE = new RestAdapter.Builder().setLogLevel(LOG_LEVEL)
                    .setEndpoint(getLocalUrl())
                    .build();
        }

        return LOCAL_INSTANCE;
    }

    /**
     * Create or return an existing RestAdapter instance for distant endpoint
     *
     * @return new RestAdapter instance to create a interface client
     */
    public RestAdapter getDistantRestAdapter() {
        // getDistantUrl throws in local mode, so this must only run while the address is not the
        // local host name.
        if (DISTANT_INSTANCE == null) {
            DISTANT_INSTANCE = new RestAdapter.Builder().setLogLevel(LOG_LEVEL)
                    .setEndpoint(getDistantUrl())
                    .build();
        }
        return DISTANT_INSTANCE;
    }

    /**
     * Unlike getClient, this builds a fresh, uncached adapter on every call. Its endpoint comes
     * from getBaseUrl, and a BinaryConverter built from the context and fileName takes the place
     * of the default converter.
     */
    public <T> T getBinaryClient(Context context, Class<T> interfaze, String fileName) {

        RestAdapter binaryRestAdapter = new RestAdapter.Builder().setLogLevel(LOG_LEVEL)
                .setEndpoint(getBaseUrl(context))
                .setConverter(new BinaryConverter(context, fileName))
                .build();

        return binaryRestAdapter.create(interfaze);
    }

    /**
     * Initialization parameters for the current Account
     *
     * @param context  android context
     * @param listener use to inform caller with possible error
     */
    public static void init(final Context context, final InitFbxListener listener) {
        // All the work runs on a new thread named Init Fbx. listener.onInit is therefore called
        // off the calling thread, and this method returns before the work ends.
        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "START - init Freebox");

                // An empty account list counts the same as no accounts: only onInit(false) is
                // sent.
                boolean accountsPresent = getAccounts() != null && !getAccounts().accounts.isEmpty();

                if (accountsPresent) {

                    Log.i(TAG, "init account '" + getAccounts().getCurrentAccount() + "'");

                    // init default base url for current Fbx
                    setFreeboxDistantAddr();

                    // The listener hears true before the local search runs. That search is
                    // asynchronous and may later switch the address to local mode.
                    if (listener != null) {
                        // Account exist
                        listener.onInit(true);
                    }

                    // Try to found Freebox on current network
                    searchFreebox(context);

                } else if (listener != null) {

                    listener.onInit(false);
                }

                Log.i(TAG, "END - init Freebox");


            }
        }, "Init Fbx");

        initThread.start();
    }

    /**
     * Search if current Account freebox is on current network.
     * If current network use Wi-Fi, override current freebox IP to mafreebox.freebox.fr
     *
     * @param context Android context
     */
    private static void searchFreebox(final Context context) {

        // Try to found Freebox on current network
        boolean isWifiConnected = NetworkUtils.isWifiConnected(context);
        // The probe below uses the local-host login client and its reply decides the mode. A
        // failed probe changes nothing and keeps the distant address that init already set.
        if (isWifiConnected) {

            Log.i(TAG, "Wi-Fi connected, search Freebox in async...");


            fbxLogin.isFbxPresent(new Callback<ApiVersion>() {
                @Override
                public void success(ApiVersion apiVersion, Response response) {

                    FbxAccounts.Account currentAccount = getAccounts().getCurrentAccount();

                    if (currentAccount != null) {
                        // The box answering on the local host belongs to the current account only
                        // if its uid matches. A null reply counts as another network.
                        boolean isOnSameNetwork = apiVersion != null && currentAccount.isSameUid(apiVersion.uid);
                        if (isOnSameNetwork) {
                            Log.i(TAG, "Freebox network present, set local mode...");
                            // Local mode always uses port 80. Download notifications are scheduled
                            // only when the account enables localShowNotif.
                            setFreeboxAddr(LOCAL_FREEBOX_IP, DEFAULT_FREEBOX_PORT);
                            if (currentAccount.localShowNotif) {
                                NotificationDownloadsService.scheduleNotificationDownloads(context);
                            }
                        } else {
                            // A different box answered, so the account's stored IPv4 and remote
                            // access port are used instead.
                            setFreeboxAddr(currentAccount.status.ipv4, currentAccount.config.remoteaccessPort);
                            Log.i(TAG, "Freebox network NOT present, different UID");
                        }
                    } else {
                        Log.i(TAG, "No Freebox found.");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            Log.i(TAG, "No wifi connected");

            // set default base url for distant Fbx
            setFreeboxDistantAddr();

        }
    }


    /**
     * Gestion de la failure
     */
    public void handleFailure(final Context context, final RetrofitError error, final RetryListener listener) {
        Log.w(TAG, "=================\nhandleFailure");

        if (error != null) {
            Log.w(TAG, "url  : " + error.getUrl());
            Log.w(TAG, "message  : " + error.getMessage());
            if (error.getCause() != null)
                Log.w(TAG, "cause.class  : " + error.getCause().getClass());
            if (error.getResponse() != null) {
                Log.w(TAG, "response.status : " + error.getResponse().getStatus());
                Log.w(TAG, "response.reason : " + error.getResponse().getReason());
            }
        }
        Log.w(TAG, "=================");

        // The three negated cause checks are joined by && and then ORed with the address check.
        // The background branch therefore runs unless the cause is a SocketTimeoutException,
        // UnknownHostException or SocketException while the address is the local host name. That
        // one case, a network failure in local mode, goes to the else branch: switch to distant
        // and retry at once.
        if (!(error.getCause() instanceof SocketTimeoutException)
                && !(error.getCause() instanceof UnknownHostException)
                && !(error.getCause() instanceof SocketException) || !LOCAL_FREEBOX_IP.equals(getFbxIP())) {
            // Runs on a new thread because the presence probe below is a blocking call.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean fbxPresent = false;

                    // The box is probed only in local mode; in distant mode fbxPresent stays false
                    // and is never read.
                    if (LOCAL_FREEBOX_IP.equals(getFbxIP())) {
                        try {
                            ApiVersion apiV = fbxLogin.isFbxPresent();
                            fbxPresent = apiV != null;
                        } catch (RetrofitError ignored) {
                            fbxPresent = false;
                        }
                    }

                    // On a 403, either the local host is not the account's box, or the box
                    // answered and its reply body decides what to do.
                    if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 403) {

                        // In local mode with no answering box, switch to distant and retry the
                        // request.
                        if (LOCAL_FREEBOX_IP.equals(getFbxIP()) && !fbxPresent) {
                            Log.w(TAG, "Fbx not present and local access failed, try distant");
                            setFreeboxDistantAddr();
                            if (listener != null)
                                listener.onRetried();
                        } else {
                            try {
                                // The 403 body is read as an FbxResp carrying a challenge, and its
                                // error_code selects the action below. Codes other than the three
                                // handled are only logged.
                                String bodyString = NetworkUtils.getBodyString(error.getResponse());
                                Type challengeRespType = new TypeToken<FbxResp<ApiVersion.Challenge>>() {
                                }.getType();
                                FbxResp<ApiVersion.Challenge> respChallenge = new Gson().fromJson(bodyString, challengeRespType);

                                Log.e(TAG, "error_code : " + respChallenge.errorCode);
                                if ("auth_required".equals(respChallenge.errorCode)) {

                                    // With an empty app token nothing more happens and the
                                    // listener is not called. Otherwise the challenge is used to
                                    // obtain a new session token, and the request is retried once
                                    // onAuth fires.
                                    String appToken = getAppToken();
                                    if (!TextUtils.isEmpty(appToken)) {
                                        FreeboxLoginRpc.getInstance().obtainSessionToken(context, appToken, respChallenge.result.challenge, new AuthListener() {
                                            @Override
                                            public void onAuth() {
                                                if (listener != null) {
                                                    Log.i(TAG, "auth OK, retry now");
                                                    listener.onRetried();
                                                }
                                            }
                                        });
                                    }
                                } else if ("invalid_token".equals(respChallenge.errorCode)) {
                                    // invalid apptoken
                                    error(respChallenge.msg);
                                } else if ("new_apps_denied".equals(respChallenge.errorCode)) {
                                    error(context.getString(R.string.new_apps_denied));
                                }
                            } catch (JsonSyntaxException e) {
                                // A body that is not valid JSON, or that cannot be read, is
                                // reported as a normal error with the exception message.
                                error(e.getMessage());
                            } catch (IOException e) {
                                error(e.getMessage());
                            }
                        }
                    } else if (error != null && error.getCause() instanceof SocketTimeoutException) {
                        // Example: a timeout in distant mode reaches this branch and is reported
                        // as the plain error "timeout". Socket errors, HTTP 500 and the remaining
                        // failures are reported as fatal, and a 404 is not reported.
                        error("timeout");
                    } else if (error != null && error.getCause() instanceof SocketException) {
                        fatal(context.getString(R.string.error_socket));
                    } else if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 500) {
                        fatal(context.getString(R.string.err_freebox_internal_error));
                    } else if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 404) {
                        // 404 is not reported to listeners
                    } else if (error != null && error.getCause() instanceof ConnectException) {
                        fatal("Something is wrong with your network");
                    } else {
                        // Fallback message: the error's own message, else the HTTP reason, else
                        // "unknown".
                        fatal(error.getMessage() != null ? error.getMessage() : (error.getResponse() != null ? error.getResponse().getReason() : "unknown"));
                    }
                }
            }, "handleFailure").start();
        } else {
            // No probe is made on this path; the retry is requested right after the switch to
            // distant mode.
            Log.w(TAG, "Local access failed on this network, try distant");
            setFreeboxDistantAddr();
            if (listener != null)
                listener.onRetried();
        }
    }


    /**
     * Null is ignored. The same listener added twice is stored twice and then notified twice per
     * event.
     */
    public static void addErrorListener(IErrorListener eListener) {
        if (eListener != null) {
            Log.w(TAG, "add listener " + eListener);
            FreeboxRpc.eListener.add(eListener);
        }
    }

    /**
     * Removes only one occurrence; null is ignored.
     */
    public static void removeErrorListener(IErrorListener eListener) {
        if (eListener != null) {
            Log.w(TAG, "remove listener " + eListener);
            FreeboxRpc.eListener.remove(eListener);
        }
    }

    /**
     * Broadcasts a recoverable error message to every registered listener, in the order they were
     * added, on the caller's thread. For handleFailure that is its background thread.
     */
    public synchronized void error(String error) {
        for (IErrorListener l : eListener) {
            Log.w(TAG, "Notify error to listener " + eListener);
            l.onError(error);
        }
    }

    /**
     * Same broadcast as error, but through onFatalError.
     */
    public synchronized void fatal(String error) {
        for (IErrorListener l : eListener) {
            Log.w(TAG, "Notify fatalError to listener " + eListener);
            l.onFatalError(error);
        }
    }

    public static String getFbxIP() {
        return FREEBOX_IP;
    }

    /**
     * Set current use address IP/Port for Freebox
     *
     * @param ip   new ip
     * @param port new port
     */
    protected static void setFreeboxAddr(String ip, int port) {
        FREEBOX_IP = ip;
        FREEBOX_PORT = port;
        // Both cached adapters are dropped, so the next getClient builds one for the new endpoint.
        LOCAL_INSTANCE = DISTANT_INSTANCE = null;

        Log.i(TAG, "New address : " + FREEBOX_IP + ":" + FREEBOX_PORT);
        Crashlytics.log("New address : " + FREEBOX_IP + ":" + FREEBOX_PORT);
    }

    /**
     * Set current use distant address \  port for Freebox
     * Need connection status up & config
     */
    protected static void setFreeboxDistantAddr() {

        // When the cached status is up, its IPv4 is used right away. The port comes from the
        // cached config, or 80 when no config is cached.
        ConnectionStatus connectionStatus = getStatus();

        if (connectionStatus != null && "up".equals(connectionStatus.state)) {
            setFreeboxAddr(connectionStatus.ipv4, getConfig() != null ? getConfig().remoteaccessPort : DEFAULT_FREEBOX_PORT);
        } else {

            // Otherwise the status is fetched through the connection client, and the address
            // changes only when the status arrives, after this method has returned. That request
            // goes to the current address, which may still be the local host name.
            FreeboxConnectionRpc.getInstance().getStatus(KaliciApplication.getAppContext(), new FbxListener<ConnectionStatus>() {
                @Override
                public void onRetrieved(ConnectionStatus status) {
                    setFreeboxAddr(status.ipv4, getConfig() != null ? getConfig().remoteaccessPort : DEFAULT_FREEBOX_PORT);
                }
            });
        }
    }

    /**
     * Modifie le compte actuellement utilisé et change l'adresse de la freebox
     *
     * @param context    Android context
     * @param newAccount compte à utilisé
     */
    public static void changeCurrentAccount(Context context, FbxAccounts.Account newAccount) {
        // An account lacking status or config is ignored, leaving the current account and address
        // unchanged. Otherwise the account becomes current, its stored IPv4 and remote access port
        // become the address, and the account list is saved.
        if (newAccount != null && newAccount.status != null && newAccount.config != null) {
            setCurrentAccountId(newAccount.id);
            setFreeboxAddr(newAccount.status.ipv4, newAccount.config.remoteaccessPort);
            getAccounts().save(context);
            Log.i("FbxAccounts", "New current Fbx account in used : '" + newAccount.name + "'");
        }
    }


}
