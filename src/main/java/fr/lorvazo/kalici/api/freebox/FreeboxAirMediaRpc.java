/*
 * Calls the Freebox AirMedia receiver endpoints, either to list the known receivers or to post a
 * request to one receiver by name. Each public method makes an asynchronous call through the
 * Retrofit client from getFbxAirMedia(), sending the current session token. A successful result is
 * handed to the listener. When the success flag is false, the message goes to error(). On a
 * transport failure, handleFailure gets a RetryListener that runs the same method again with the
 * same arguments.
 */
package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.util.Log;

import fr.lorvazo.kalici.models.freebox.AirMediaReceiver;
import fr.lorvazo.kalici.models.freebox.AirMediaReceiverRequest;
import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.models.freebox.FbxRespArray;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;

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
 * Freebox AirMedia class
 */
public class FreeboxAirMediaRpc extends FreeboxRpc {

    private static final String TAG = FreeboxAirMediaRpc.class.getSimpleName();
    /**
     * Created on the first getInstance() call; the private constructor leaves getInstance() as the
     * only way to get one.
     */
    private static FreeboxAirMediaRpc INSTANCE = null;

    public static FreeboxAirMediaRpc getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new FreeboxAirMediaRpc();
        }
        return INSTANCE;
    }

    private FreeboxAirMediaRpc() {
    }

    /**
     * Asynchronous Retrofit declarations: each method returns void and passes the parsed response
     * to its Callback, with the session token sent in the X-Fbx-App-Auth header.
     */
    public interface FbxAirMedia {
        @GET("/airmedia/receivers/")
        void gets(@Header("X-Fbx-App-Auth") String sessionToken, Callback<FbxRespArray<AirMediaReceiver>> cb);

        /**
         * The receiver's name fills the {receiver_name} path segment, and the request object
         * becomes the body.
         */
        @POST("/airmedia/receivers/{receiver_name}")
        void sendRequest(@Header("X-Fbx-App-Auth") String sessionToken, @Path("receiver_name") String receiverName, @Body AirMediaReceiverRequest request, Callback<FbxResp<Void>> cb);

    }

    /**
     * Liste les afficheurs connus.
     *
     * @param context
     * @param listener
     */
    public void getAirMedia(final Context context, final FbxListener<ArrayList<AirMediaReceiver>> listener) {

        Log.i(TAG, "getAirMedia");

        getFbxAirMedia().gets(getSessionToken(), new Callback<FbxRespArray<AirMediaReceiver>>() {
            @Override
            public void success(FbxRespArray<AirMediaReceiver> resp, Response response) {
                // A response can arrive without error yet carry success false. In that case the
                // listener is never called and only error() gets the message.
                if (resp.success) {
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
                        // The retry calls the whole method again, so getSessionToken() is read
                        // afresh at that time rather than reused.
                        getAirMedia(context, listener);
                    }
                });
            }
        });
    }

    /**
     * @param context
     * @param airMedia
     * @param request
     * @param listener
     */
    public void sendRequest(final Context context, final AirMediaReceiver airMedia, final AirMediaReceiverRequest request, final FbxListener<Void> listener) {

        Log.i(TAG, "sendRequest");

        // airMedia must not be null, since its name is read before any request is sent.
        getFbxAirMedia().sendRequest(getSessionToken(), airMedia.name, request, new Callback<FbxResp<Void>>() {
            @Override
            public void success(FbxResp<Void> resp, Response response) {
                // The result type is Void, so onRetrieved works here as a completion signal rather
                // than a source of data.
                if (resp.success) {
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
                        // The retry sends the same request object to the same receiver name.
                        sendRequest(context, airMedia, request, listener);
                    }
                });
            }
        });
    }

}
