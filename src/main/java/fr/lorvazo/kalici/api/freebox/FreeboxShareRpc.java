/*
 * Client for the box's share links: list them all, read one by token, create one for a path with
 * an expiry date, and delete one by token. The single instance is created lazily through
 * getInstance. Each call sends the current session token in the X-Fbx-App-Auth header. A reply
 * with success false is broadcast through error, and the listener is not called. A transport
 * failure goes to handleFailure with a RetryListener that repeats the same call with the same
 * arguments.
 */
package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.util.Log;

import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.models.freebox.FbxRespArray;
import fr.lorvazo.kalici.models.freebox.files.ShareLink;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public class FreeboxShareRpc extends FreeboxRpc {

    private static final String TAG = FreeboxShareRpc.class.getSimpleName();

    private static FreeboxShareRpc INSTANCE;

    public static FreeboxShareRpc getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FreeboxShareRpc();
        }
        return INSTANCE;
    }


    private FreeboxShareRpc() {
    }


    /**
     * On retry, getFbxShare and getSessionToken are called again, so the repeated request uses any
     * new address or session token that handleFailure set.
     */
    public void getShareLink(final Context context, final FbxListener<ArrayList<ShareLink>> listener) {
        Log.i(TAG, "getShareLink");
        getFbxShare().get(getSessionToken(), new Callback<FbxRespArray<ShareLink>>() {
            @Override
            public void success(FbxRespArray<ShareLink> shareLinkFbxResp, Response response) {
                if (shareLinkFbxResp.success) {
                    if (listener != null) {
                        listener.onRetrieved(shareLinkFbxResp.result);
                    }
                } else {
                    error(shareLinkFbxResp.msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(context, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getShareLink(context, listener);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the list form, for the single link named by token; a null listener just drops
     * the result.
     */
    public void getShareLink(final Context context, final String token, final FbxListener<ShareLink> listener) {
        Log.i(TAG, "getShareLink");
        getFbxShare().get(getSessionToken(), token, new Callback<FbxResp<ShareLink>>() {
            @Override
            public void success(FbxResp<ShareLink> shareLinkFbxResp, Response response) {
                if (shareLinkFbxResp.success) {
                    if (listener != null) {
                        listener.onRetrieved(shareLinkFbxResp.result);
                    }
                } else {
                    error(shareLinkFbxResp.msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(context, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getShareLink(context, token, listener);
                    }
                });
            }
        });
    }

    /**
     * The listener only ever receives true, because it is called with the success flag after that
     * flag was checked.
     */
    public void deleteShareLink(final Context context, final String token, final FbxListener<Boolean> listener) {
        Log.i(TAG, "deleteShareLink");
        getFbxShare().delete(getSessionToken(), token, new Callback<FbxResp<Void>>() {
            @Override
            public void success(FbxResp<Void> shareLinkFbxResp, Response response) {
                if (shareLinkFbxResp.success) {
                    if (listener != null) {
                        listener.onRetrieved(shareLinkFbxResp.success);
                    }
                } else {
                    error(shareLinkFbxResp.msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(context, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        deleteShareLink(context, token, listener);
                    }
                });
            }
        });
    }

    public void createShareLink(final Context context, final String path, final Calendar expireDate, final FbxListener<ShareLink> listener) {
        Log.i(TAG, "createShareLink");
        // The request body is built from path and expireDate on each call, so a retry rebuilds it
        // from the same arguments.
        ShareLink.CreateShareLink create = new ShareLink.CreateShareLink(path, expireDate);

        getFbxShare().create(getSessionToken(), create, new Callback<FbxResp<ShareLink>>() {
            @Override
            public void success(FbxResp<ShareLink> shareLinkFbxResp, Response response) {
                if (shareLinkFbxResp.success) {
                    if (listener != null) {
                        listener.onRetrieved(shareLinkFbxResp.result);
                    }
                } else {
                    error(shareLinkFbxResp.msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure(context, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        createShareLink(context, path, expireDate, listener);
                    }
                });
            }
        });
    }

    /**
     * Paths are relative to the adapter endpoint, which already holds the API base path and
     * version.
     */
    public interface FbxShare {

        @GET("/share_link/")
        void get(@Header(X_FBX_APP_AUTH) String header, Callback<FbxRespArray<ShareLink>> cb);

        @GET("/share_link/{token}")
        void get(@Header(X_FBX_APP_AUTH) String header, @Path("token") String token, Callback<FbxResp<ShareLink>> cb);

        @POST("/share_link/")
        void create(@Header(X_FBX_APP_AUTH) String header, @Body ShareLink.CreateShareLink create, Callback<FbxResp<ShareLink>> cb);

        @DELETE("/share_link/{token}")
        void delete(@Header(X_FBX_APP_AUTH) String header, @Path("token") String token, Callback<FbxResp<Void>> cb);
    }
}
