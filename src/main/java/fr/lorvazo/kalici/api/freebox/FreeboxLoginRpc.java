package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.ApiVersion;
import fr.lorvazo.kalici.models.freebox.Authorize;
import fr.lorvazo.kalici.models.freebox.ConnectionConfig;
import fr.lorvazo.kalici.models.freebox.ConnectionStatus;
import fr.lorvazo.kalici.models.freebox.FbxAccounts;
import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.ui.listeners.AuthListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;
import fr.lorvazo.kalici.utils.CryptoUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * RPC for login purpose.
 *
 */
public class FreeboxLoginRpc extends FreeboxRpc {

    /**
     * Retrofit endpoints of the Freebox login flow. Methods that take a Callback run
     * asynchronously; the one returning ApiVersion blocks and returns the parsed body.
     */
    public interface FbxLogin {

        /*
         * Get the API version.
         */
        @GET("/api_version")
        ApiVersion isFbxPresent();
        /**
         * Asynchronous form of the same /api_version call.
         */
        @GET("/api_version")
        void isFbxPresent(Callback<ApiVersion> resp);

        /**
         * Use both for local and distant access
         */
        @GET("/api_version")
        void discoveryHttp(Callback<ApiVersion> resp);

        /**
         * Request authorization for this application to the Fbx
         * @param authorize Informations about this application.
         */
        @POST("/login/authorize/")
        void requestAuthorization(@Body Authorize authorize, Callback<FbxResp<Authorize.AuthorizeResp>> resp);

        /**
         * Track the progress in authorization.
         * @result resp result will be "pending" until it appears on the Fbx screen and has been validated
         * by the use by pushing on the right button.
         *
         * @param track_id returned by requestAuthorization() call.
         * @param resp
         */
        @GET("/login/authorize/{track_id}")
        void trackAuthorizationProgress(@Path("track_id") String track_id, Callback<FbxResp<Authorize.AuthorizeProgress>> resp);


        /**
         * Get a session token needed for all auth-protected communication.
         * @param sessionReq Information for the session
         * @param resp
         */
        @POST("/login/session/")
        void obtainSessionToken(@Body ApiVersion.SessionReq sessionReq, Callback<FbxResp<ApiVersion.SessionResp>> resp);

        /**
         * Get a challenge needed to obtain a session token.
         * @param resp
         */
        @GET("/login/")
        void getChallenge(Callback<FbxResp<ApiVersion.Challenge>> resp);

        /**
         * The session token travels in the X-Fbx-App-Auth header, not in the body.
         */
        @GET("/login/request_perms/")
        void requestPerms(@Header("X-Fbx-App-Auth") String sessionToken, Callback<Void> resp);
    }




    private static final String TAG = FreeboxLoginRpc.class.getSimpleName();

    /**
     * Created on the first getInstance() call and reused afterwards; the constructor is private so
     * this is the only way in.
     */
    private static FreeboxLoginRpc INSTANCE;

    public static FreeboxLoginRpc getInstance() {
        if (INSTANCE == null) INSTANCE = new FreeboxLoginRpc();
        return INSTANCE;
    }

    private FreeboxLoginRpc() {
    }

    /**
     * Use both for local and distant access
     */
    public void discoveryHttp(Context context, boolean local, final AuthListener listener) {
        Log.i(TAG, "discoveryHttp");

        fbxLogin.discoveryHttp(new Callback<ApiVersion>() {
            @Override
            public void success(ApiVersion api, Response response) {
                // An empty apiVersion ends the flow here with an error, before any account is
                // added.
                if(TextUtils.isEmpty(api.apiVersion)) {
                    error(context.getString(R.string.error_no_freebox_revolution));
                } else {

                    //creates the accounts list if needed
                    int id = 0;

                    // The new id is the list size before the add, so ids follow insertion order:
                    // 0, 1, 2. After a rollback removes the last entry, the next account reuses
                    // that id.
                    if (getAccounts() != null) {
                        id = getAccounts().accounts.size();
                    } else {
                        Log.i(TAG, "First Fbx account");
                        createAccounts();
                        getAccounts().accounts = new ArrayList<>();
                    }

                    FbxAccounts.Account newAccount = new FbxAccounts.Account();
                    // The fields below are written through getLastAccount(), so this add must come
                    // first.
                    getAccounts().accounts.add(newAccount);
                    getAccounts().getLastAccount().id = id;
                    getAccounts().getLastAccount().uid = api.uid;
                    // Id 0 is named "Freebox", id 2 is named "Freebox 2".
                    getAccounts().getLastAccount().name = id == 0 ? "Freebox" : "Freebox " + id;

                    getAccounts().getLastAccount().localUpdateInterval = 1;
                    getAccounts().getLastAccount().distantUpdateInterval = 15;

                    // The version is read as a number and truncated to its integer part, e.g.
                    // "4.5" becomes "4" and "3.0" becomes "3".
                    getAccounts().getLastAccount().apiVersion = String.valueOf(Double.valueOf(api.apiVersion).intValue());

                    // the API (local or distant) base url
                    getAccounts().getLastAccount().apiBaseUrl = api.apiBaseUrl;
                    // Authorization starts only once the account exists, because its success
                    // handler stores the app token into the last account.
                    requestAuthorization(context, listener);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "error : " + error);
                error(context.getString(R.string.error_socket));
            }
        });
    }


    /**
     * Request authorization for this application to the Fbx.
     */
    public void requestAuthorization(Context context, final AuthListener listener) {
        Log.i(TAG, "requestAuthorization");

        // package version
        String version = "1.0";
        // Falls back to "1.0" if the package lookup throws NameNotFoundException.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        Authorize authentication = new Authorize();
        authentication.appId = context.getPackageName();
        authentication.appName = context.getString(R.string.app_name);
        authentication.appVersion = version;
        authentication.deviceName = Build.MODEL;


        // init API with the default Freebox address
        setFreeboxAddr(LOCAL_FREEBOX_IP, FreeboxRpc.DEFAULT_FREEBOX_PORT);
        // The address above is set before this request is issued.
        getFbxLoginDist().requestAuthorization(authentication, new Callback<FbxResp<Authorize.AuthorizeResp>>() {
            @Override
            public void success(FbxResp<Authorize.AuthorizeResp> authorizeResp, Response response) {
                if (authorizeResp.success) {
                    String appToken = authorizeResp.result.appToken;
                    if (TextUtils.isEmpty(appToken)) {
                        // something bad happened with the response
                        error(context.getString(R.string.error_no_freebox_revolution));
                    } else {
                        //here we store appToken in the new account that has been previously created
                        getAccounts().getLastAccount().appToken = appToken;

                        String trackId = authorizeResp.result.trackId;
                        Log.i(TAG, "requestAuthorization::success : trackId=" + trackId);

                        // all is good here
                        Crashlytics.log("requestAuthorization::success : trackId=" + trackId);

                        trackAuthorizationProgress(context, trackId, appToken, listener);

                    }
                } else {
                    error(authorizeResp.msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // No retry action is passed here, unlike getChallenge and obtainSessionToken.
                handleFailure(context, error, null);
            }
        });
    }

    /**
     * Periodically check the authorization progress.
     *
     * @param trackId  the track session ID (returned by requestAuthorization());
     * @param appToken the app token (returned by requestAuthorization()).
     */
    private void trackAuthorizationProgress(Context context, String trackId, final String appToken, AuthListener listener) {
        // The track id must be non-empty and all digits, and the app token non-empty. Otherwise
        // this returns silently, with no error reported and no rollback.
        if (TextUtils.isEmpty(trackId) || !TextUtils.isDigitsOnly(trackId) || TextUtils.isEmpty(appToken)) return;

        Log.i(TAG, "trackAuthorizationProgress");
        getFbxLoginDist().trackAuthorizationProgress(trackId, new Callback<FbxResp<Authorize.AuthorizeProgress>>() {
                    @Override
                    public void success(FbxResp<Authorize.AuthorizeProgress> authorizeProgressResp, Response response) {
                        if (authorizeProgressResp.success) {
                            String status = authorizeProgressResp.result.status;
                            Log.i(TAG, "trackAuthorizationProgress::success : status=" + status);

                            if ("pending".equals(status)) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The wait blocks this thread, not the one running the
                                            // callback. Polling repeats for as long as the status
                                            // stays "pending".
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                        }
                                        // poll again after the wait
                                        trackAuthorizationProgress(context, trackId, appToken, listener);
                                    }
                                }, "trackAuthorizationProgress").start();
                            } else if ("unknown".equals(status)) {
                                // Removing the last entry undoes the account added in
                                // discoveryHttp, provided nothing was appended since.
                                rollbackCurrentAccount();
                                error("the app_token is invalid or has been revoked");
                            } else if ("timeout".equals(status)) {
                                rollbackCurrentAccount();
                                error(context.getString(R.string.authorization_request_timeout));
                            } else if ("granted".equals(status)) {
                                // No need to keep going, switch to another API now
                                getAccounts().current = getAccounts().getLastAccount().id;
                                String challenge = authorizeProgressResp.result.challenge;
                                // The challenge comes from the progress response. If it is null,
                                // obtainSessionToken fetches one from /login/ first.
                                obtainSessionToken(context, appToken, challenge, listener);
                            } else if ("denied".equals(status)) {
                                rollbackCurrentAccount();
                                error(context.getString(R.string.authorization_request_denied));
                            }
                        } else {
                            // A status not matched above produces neither an error nor a rollback.
                            error(authorizeProgressResp.msg);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        rollbackCurrentAccount();
                        error(context.getString(R.string.error_socket));
                    }

                    // Requires a non-empty list; on an empty one, remove(-1) throws
                    // IndexOutOfBoundsException.
                    private void rollbackCurrentAccount() {
                        // remove the last account
                        getAccounts().accounts.remove(getAccounts().accounts.size() - 1);
                    }
                }

        );
    }

    /**
     * Call the /login/ endpoint to get a challenge, then perform the security calculation, then call the session endpoint
     * to get the session token.
     *
     * @param appToken  the app token (returned by requestAuthorization()).
     */
    public void getChallenge(final Context context, final String appToken, final AuthListener listener) {
        Log.i(TAG, "getChallenge");

        getFbxLoginDist().getChallenge(new Callback<FbxResp<ApiVersion.Challenge>>() {
            @Override
            public void success(FbxResp<ApiVersion.Challenge> challengeResp, Response response) {
                // Returning here keeps result from being read when success is false.
                if (!challengeResp.success) {
                    error(challengeResp.msg);
                    return;
                }

                String challenge = challengeResp.result.challenge;
                Log.i(TAG, "getChallenge::success challenge = " + challenge);
                obtainSessionToken(context, appToken, challenge, listener);
            }

            @Override
            public void failure(RetrofitError error) {
                // A retry runs the whole challenge request again with the same token and listener.
                handleFailure(context, error, new RetryListener() {

                    @Override
                    public void onRetried() {
                        getChallenge(context, appToken, listener);
                    }
                });
            }
        });
    }

    /**
     * Get a tokenSession. Should be stored somewhere so that no other API call is needed later if you
     * want to switch to another API , for example.
     *
     * @param appToken  the app token (returned by requestAuthorization()).
     * @param challenge the challenge given by /login/.
     */
    public void obtainSessionToken(final Context context, final String appToken, final String challenge, final AuthListener listener) {

        // Only null triggers the fetch. getChallenge then calls back in with the received
        // challenge, so an empty string goes straight on to the hash below.
        if (challenge == null) {
            // Get the challenge then...
            Log.i(TAG, "obtainSessionToken : get a challenge first");
            getChallenge(context, appToken, listener);
            return;
        }

        ApiVersion.SessionReq sessionReq = new ApiVersion.SessionReq();
        sessionReq.appId = context.getPackageName();
        // The password is derived from the app token and the challenge. Only appId and this value
        // go into the request; the app token itself is not among them.
        sessionReq.password = CryptoUtils.hmacSHA1(appToken, challenge);

        getFbxLoginDist().obtainSessionToken(sessionReq, new Callback<FbxResp<ApiVersion.SessionResp>>() {
            @Override
            public void success(FbxResp<ApiVersion.SessionResp> sessionTokenResp, Response response) {
                if (sessionTokenResp.success) {
                    String sessionToken = sessionTokenResp.result.sessionToken;
                    getAccounts().getCurrentAccount().sessionToken = sessionToken;
                    Log.i(TAG, "The session token has been obtained");

                    // onAuth fires only after both the connection status and the connection config
                    // have been retrieved. A null listener is allowed.
                    FreeboxConnectionRpc.getInstance().getStatus(context, new FbxListener<ConnectionStatus>() {
                        @Override
                        public void onRetrieved(ConnectionStatus conn) {
                            FreeboxConnectionRpc.getInstance().getConfig(context, new FbxListener<ConnectionConfig>() {
                                    @Override
                                    public void onRetrieved(ConnectionConfig t) {
                                        if (listener != null) listener.onAuth();
                                    }
                                }
                            );
                        }
                    });
                } else {
                    error(sessionTokenResp.msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(context, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        // A retry reuses the same challenge rather than fetching a new one.
                        obtainSessionToken(context, appToken, challenge, listener);
                    }
                });
            }
        });
    }

    /**
     * Uses the session token of the current session, so this only makes sense after
     * obtainSessionToken has succeeded.
     */
    public void requestPerms(Context context) {
        getFbxLoginDist().requestPerms(getSessionToken(), new Callback<Void>() {
            @Override
            public void success(Void voidResp, Response response) {
                Log.e(TAG, String.valueOf(voidResp));
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, error.getMessage());
            }
        });
    }


}
