/*
 * Reads the box's Wi-Fi configuration through a lazily created single instance. The session token
 * goes in the X-Fbx-App-Auth header, a reply with success false is broadcast through error, and a
 * transport failure goes to handleFailure, which may re-run getConfig with the same arguments.
 */
package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.util.Log;

import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.models.freebox.wifi.WifiConfig;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

public class FreeboxWifiRpc extends FreeboxRpc {

    private static final String TAG = FreeboxWifiRpc.class.getSimpleName();

    private static FreeboxWifiRpc INSTANCE;

    public static FreeboxWifiRpc getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FreeboxWifiRpc();
        }
        return INSTANCE;
    }

    private FreeboxWifiRpc() {
    }

    /**
     * This takes a context and a listener, so it is an overload distinct from the parameterless
     * getConfig that FreeboxRpc reads for the remote access port.
     */
    public void getConfig(final Context context, final FbxListener<WifiConfig> listener) {
        Log.i(TAG, "getConfig");

        getFbxWifi().get(getSessionToken(), new Callback<FbxResp<WifiConfig>>() {
            @Override
            public void success(FbxResp<WifiConfig> configFbxResp, Response response) {
                if (configFbxResp.success) {
                    if (listener != null) {
                        listener.onRetrieved(configFbxResp.result);
                    }
                } else {
                    error(configFbxResp.msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(context, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getConfig(context, listener);
                    }
                });
            }
        });
    }

    public interface FbxWifi {

        /**
         * The path is resolved against the current endpoint, and the result arrives asynchronously
         * through cb.
         */
        @GET("/wifi/config")
        void get(@Header(X_FBX_APP_AUTH) String header, Callback<FbxResp<WifiConfig>> cb);

    }
}
