/*
 * Reads the Freebox connection status and configuration, and writes configuration changes through
 * the /connection endpoints. getStatus and getConfig store the object they get back on the current
 * account and save the accounts before telling the listener. Those stored objects are what
 * AbstractApiRpc.getStatus() and getConfig() return later. updateConfig only passes its result on
 * to the listener. All three calls work the same way: an asynchronous Retrofit call with the
 * session token, error() when the success flag is false, and handleFailure with a RetryListener
 * that runs the same method again after a transport failure.
 */
package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.util.Log;

import fr.lorvazo.kalici.models.freebox.ConnectionConfig;
import fr.lorvazo.kalici.models.freebox.ConnectionStatus;
import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PUT;

/**
 * Freebox connection class
 */
public class FreeboxConnectionRpc extends FreeboxRpc {

    private static final String TAG = FreeboxConnectionRpc.class.getSimpleName();
    /**
     * Created on the first getInstance() call; the private constructor makes getInstance() the
     * only way to get one.
     */
    private static FreeboxConnectionRpc INSTANCE = null;

    public static FreeboxConnectionRpc getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new FreeboxConnectionRpc();
        }
        return INSTANCE;
    }

    private FreeboxConnectionRpc() {
    }

    /**
     * Asynchronous Retrofit interface. Each call carries the session token in the X-Fbx-App-Auth
     * header, and updateConfig sends the whole ConnectionConfig object as the request body.
     */
    public interface FbxConnection {
        @GET("/connection")
        void getStatus(@Header("X-Fbx-App-Auth") String sessionToken, Callback<FbxResp<ConnectionStatus>> cb);

        @GET("/connection/config")
        void getConfig(@Header("X-Fbx-App-Auth") String sessionToken, Callback<FbxResp<ConnectionConfig>> cb);

        @PUT("/connection/config")
        void updateConfig(@Header("X-Fbx-App-Auth") String sessionToken, @Body ConnectionConfig config, Callback<FbxResp<ConnectionConfig>> cb);

    }

    /**
     * @param context
     * @param listener
     */
    public void getStatus(final Context context, final FbxListener<ConnectionStatus> listener) {

        Log.i(TAG, "getConnectionStatus");

        // The session token is read once, when the request is built, not when the reply arrives.
        getFbxConn().getStatus(getSessionToken(), new Callback<FbxResp<ConnectionStatus>>() {
            @Override
            public void success(FbxResp<ConnectionStatus> resp, Response response) {
                if (resp.success) {
                    Log.i(TAG, "getConnectionStatus : success");
                    Log.v(TAG, resp.result.toString());

                    // The fresh status is stored on the current account and saved before the listener
                    // is told.
                    getAccounts().getCurrentAccount().status = resp.result;
                    // The assignment above needs a current account. If there is none, it throws,
                    // and the save and the listener call are both skipped.
                    getAccounts().save(context);

                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }

                } else {
                    error(resp.msg);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleFailure(context, retrofitError, new RetryListener() {
                    @Override
                    public void onRetried() {
                        // The retry runs getStatus again in full, so a retry that succeeds also
                        // stores and saves the status.
                        getStatus(context, listener);
                    }
                });
            }
        });

    }

    /**
     * @param context
     * @param listener
     */
    public void getConfig(final Context context, final FbxListener<ConnectionConfig> listener) {

        Log.i(TAG, "getConnectionConfig");

        getFbxConn().getConfig(getSessionToken(), new Callback<FbxResp<ConnectionConfig>>() {
            @Override
            public void success(FbxResp<ConnectionConfig> resp, Response response) {
                if (resp.success) {
                    Log.i(TAG, "getConnectionConfig : success");
                    Log.v(TAG, resp.result.toString());
                    // remoteaccessPort is only logged; the whole config object is what gets stored
                    // below.
                    Log.i(TAG,"The distant port is set to : " + resp.result.remoteaccessPort);

                    // As in getStatus, the config replaces the one held by the current account, then
                    // the accounts are saved.
                    getAccounts().getCurrentAccount().config = resp.result;
                    getAccounts().save(context);

                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleFailure(context, retrofitError, new RetryListener() {
                    @Override
                    public void onRetried() {
                        // As with getStatus, a retry that succeeds stores and saves the config.
                        getConfig(context, listener);
                    }
                });

            }
        });

    }

    /**
     * @param context
     * @param config
     * @param listener
     */
    public void updateConfig(final Context context, final ConnectionConfig config, final FbxListener<ConnectionConfig> listener) {

        Log.i(TAG, "updateConnectionConfig");

        // The config given is sent as it is. The account's stored config is not touched by this
        // call, so a later getConfig() is what refreshes that copy.
        getFbxConn().updateConfig(getSessionToken(), config, new Callback<FbxResp<ConnectionConfig>>() {
            @Override
            public void success(FbxResp<ConnectionConfig> resp, Response response) {
                if (resp.success) {
                    Log.i(TAG, "updateConnectionConfig : success");
                    Log.v(TAG, resp.result.toString());
                    // The listener gets the config returned by the box, not the object that was
                    // sent.
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleFailure(context, retrofitError, new RetryListener() {
                    @Override
                    public void onRetried() {
                        // The retry sends the same config object again.
                        updateConfig(context, config, listener);
                    }
                });

            }
        });

    }

}
