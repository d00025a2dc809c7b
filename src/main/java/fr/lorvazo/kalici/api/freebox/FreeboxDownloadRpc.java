/*
 * Wraps the remote download API in one shared object that Android screens call with a Context and
 * a listener, covering downloads, their files and trackers, global stats, throttling,
 * configuration, and feeds with their items. FbxDownload declares the HTTP endpoints for Retrofit.
 * Each public wrapper sends the token from getSessionToken() through the interface returned by
 * getFbxDl(), both inherited, and reads the token afresh on every invocation. Transport failures
 * go to handleFailure with a RetryListener that re-issues the same wrapper call with the same
 * arguments, while a reply whose success flag is false goes to error. Changes such as deleting or
 * updating a download, or changing a file priority, answer the listener by fetching the affected
 * list again rather than by passing on the server's reply.
 */
package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.models.freebox.FbxRespArray;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeed;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeedItem;
import fr.lorvazo.kalici.models.freebox.download.DownloadFile;
import fr.lorvazo.kalici.models.freebox.download.DownloadStat;
import fr.lorvazo.kalici.models.freebox.download.DownloadTracker;
import fr.lorvazo.kalici.models.freebox.download.ThrottlingMode;
import fr.lorvazo.kalici.ui.listeners.AddDownloadListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;
import fr.lorvazo.kalici.ui.listeners.TurtleModeListener;
import fr.lorvazo.kalici.utils.CryptoUtils;
import fr.lorvazo.kalici.utils.KaliciClearName;

import java.io.File;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.EncodedPath;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * The private constructor leaves getInstance as the only way to obtain an instance, so every
 * caller shares the same object and the same inherited state.
 */
public class FreeboxDownloadRpc extends FreeboxRpc {

    private static final String TAG = FreeboxDownloadRpc.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call and kept in this static field afterwards.
     */
    private static FreeboxDownloadRpc INSTANCE;

    /**
     * Returns the shared instance, creating it on first use; later calls return the same object.
     */
    public static FreeboxDownloadRpc getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new FreeboxDownloadRpc();
        }
        return INSTANCE;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private FreeboxDownloadRpc() {
        super();
    }

    /**
     * Retrofit 1 service interface: every method returns void and delivers its outcome
     * asynchronously to its Callback, and every request carries the session token in the
     * X-Fbx-App-Auth header. Replies are wrapped in FbxResp for a single result or FbxRespArray
     * for a list; the wrappers below read their success, result and msg fields.
     */
    public interface FbxDownload {
        @GET("/downloads/")
        void gets(@Header("X-Fbx-App-Auth") String token, Callback<FbxRespArray<Download>> response);

        @GET("/downloads/{id}")
        void get(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, Callback<FbxResp<Download>> response);

        @GET("/downloads/stats")
        void getStat(@Header("X-Fbx-App-Auth") String token, Callback<FbxResp<DownloadStat>> response);

        @PUT("/downloads/{id}")
        void update(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, @Body Download download, Callback<FbxResp<Download>> response);

        /**
         * The erase segment is inserted unescaped by EncodedPath, so the caller supplies its
         * leading slash. For example, id 12 with "/erase" requests /downloads/12/erase, while id
         * 12 with an empty string requests /downloads/12.
         */
        @DELETE("/downloads/{id}{erase}")
        void delete(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, @EncodedPath("erase") String erase, Callback<FbxResp<Boolean>> response);

        /**
         * Form-encoded variant, used for downloads given by URL. It shares its endpoint with the
         * multipart overload below; the annotations of whichever overload is called decide the
         * body type.
         */
        @FormUrlEncoded
        @POST("/downloads/add")
        void add(@Header("X-Fbx-App-Auth") String token, @Field("download_url") String url, @Field("download_dir") String dir, Callback<FbxResp<Void>> response);

        /**
         * Multipart variant that uploads a local file as the download_file part, together with the
         * target directory as a second part.
         */
        @Multipart
        @POST("/downloads/add")
        void add(@Header("X-Fbx-App-Auth") String token, @Part("download_dir") String dir, @Part("download_file") TypedFile file, Callback<FbxResp<Void>> response);

        @GET("/downloads/{id}/files")
        void getFiles(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, Callback<FbxRespArray<DownloadFile>> response);

        /**
         * The file identifier fills a plain Path parameter, so Retrofit URL-encodes it; the body
         * carries only the new priority.
         */
        @PUT("/downloads/{id}/files/{path}")
        void updateFilePriority(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, @Path("path") String path, @Body Download.Priority prio, Callback<FbxResp<Void>> response);

        /**
         * The body holds the requested mode, and the reply returns the resulting mode, which
         * updateThrottlingMode reads back.
         */
        @PUT("/downloads/throttling")
        void updateThrottlingMode(@Header("X-Fbx-App-Auth") String token, @Body Download.Throttling th, Callback<FbxResp<Download.Throttling>> response);

        /**
         * The same path serves both reading and replacing the configuration; the PUT below sends
         * the full object as its body.
         */
        @GET("/downloads/config/")
        void getDownloadConfig(@Header("X-Fbx-App-Auth") String token, Callback<FbxResp<DownloadConfig>> response);
        @PUT("/downloads/config/")
        void updateDownloadConfig(@Header("X-Fbx-App-Auth") String token, @Body DownloadConfig conf, Callback<FbxResp<DownloadConfig>> response);

        @GET("/downloads/{id}/trackers")
        void getTrackers(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, Callback<FbxRespArray<DownloadTracker>> response);

        /**
         * The feed endpoints address a feed by its numeric id and an item by the pair of feed id
         * and item id.
         */
        @GET("/downloads/feeds/")
        void getFeeds(@Header("X-Fbx-App-Auth") String token, Callback<FbxRespArray<DownloadFeed>> response);
        @POST("/downloads/feeds/")
        void addFeed(@Header("X-Fbx-App-Auth") String token, @Body DownloadFeed.AddDownloadFeed url, Callback<FbxResp<DownloadFeed>> response);
        @DELETE("/downloads/feeds/{id}")
        void deleteFeed(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, Callback<FbxResp<Void>> response);
        @GET("/downloads/feeds/{id}/items")
        void getFeedItems(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, Callback<FbxRespArray<DownloadFeedItem>> response);
        @POST("/downloads/feeds/fetch")
        void refreshFeeds(@Header("X-Fbx-App-Auth") String token, Callback<FbxResp<Void>> response);
        @POST("/downloads/feeds/{id}/fetch")
        void refreshFeed(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, Callback<FbxResp<Void>> response);
        @POST("/downloads/feeds/{id}/items/{item_id}/download")
        void downloadFeedItem(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, @Path("item_id") int item_id, Callback<FbxResp<Void>> response);
        @PUT("/downloads/feeds/{id}/items/{item_id}")
        void updateFeedItem(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, @Path("item_id") int item_id, @Body DownloadFeedItem item, Callback<FbxResp<Void>> response);
        @POST("/downloads/feeds/{id}/items/mark_all_as_read")
        void markAllFeedItemAsRead(@Header("X-Fbx-App-Auth") String token, @Path("id") int id, Callback<FbxResp<Void>> response);

    }

    /**
     * Fetches the download list and hands it to the listener. deleteDownload and updateDownload
     * reuse this method to refresh their listener after a change.
     */
    public void gets(final Context ctx, final FbxListener<List<Download>> listener) {
        Log.i(TAG, "gets");
        getFbxDl().gets(getSessionToken(), new Callback<FbxRespArray<Download>>() {
            @Override
            public void failure(RetrofitError error) {
                // The retry re-enters gets with the same context and listener, so the new request
                // also reads the session token again.
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        gets(ctx, listener);
                    }
                });
            }

            @Override
            public void success(FbxRespArray<Download> resp, Response response) {
                // The API-level flag can be false even when the HTTP call itself succeeded; that
                // case goes to error with the server's message, and the listener is not called.
                if (resp.success) {
                    Log.i(TAG, "gets : success");
                    // KaliciClearName.init runs on the fetched list before the listener is called,
                    // and it also runs when no listener was given.
                    KaliciClearName.init(resp.result);
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Reads global download statistics and passes them unchanged to the listener.
     */
    public void getStat(final Context ctx, final FbxListener<DownloadStat> listener) {
        Log.i(TAG, "getStat");
        getFbxDl().getStat(getSessionToken(), new Callback<FbxResp<DownloadStat>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getStat(ctx, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<DownloadStat> resp, Response response) {
                if (resp.success) {
                    Log.i(TAG, "getStat : success");
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Fetches one download by its id; a retry reuses the same id and listener.
     */
    public void get(final Context ctx, final int id, final FbxListener<Download> listener) {
        Log.i(TAG, "get(" + id + ")");
        getFbxDl().get(getSessionToken(), id, new Callback<FbxResp<Download>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        get(ctx, id, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Download> resp, Response response) {
                if (resp.success) {
                    Log.i(TAG, "get : success");
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * A negative id is ignored, with no request and no callback. On success, a non-null listener
     * receives a fresh full list via gets instead of the Boolean the server returned. An analytics
     * click event is sent for screenName whether or not a listener was given.
     */
    public void deleteDownload(final Context ctx, final int id, final boolean erase, final FbxListener<List<Download>> listener, final ScreenName screenName) {
        Log.i(TAG, erase ? "deleteDownload (with files)" : "deleteDownload");
        if (id >= 0) {
            // erase selects the URL suffix: true sends "/erase" for the remove-with-files
            // endpoint, and false sends an empty string for the plain delete.
            getFbxDl().delete(getSessionToken(), id, erase ? "/erase" : "", new Callback<FbxResp<Boolean>>() {
                @Override
                public void failure(RetrofitError error) {
                    handleFailure(ctx, error, new RetryListener() {
                        @Override
                        public void onRetried() {
                            deleteDownload(ctx, id, erase, listener, screenName);
                        }
                    });
                }

                @Override
                public void success(FbxResp<Boolean> resp, Response respClient) {
                    if (resp.success) {
                        Log.i(TAG, "deleteDownload successfully");
                        if (null != listener) {
                            // The list is reloaded from the server rather than edited locally, so
                            // the listener sees the state after deletion.
                            gets(ctx, listener);
                        }
                        // The event label records which variant ran, and the event is sent only
                        // after the server has confirmed the deletion.
                        TagManager.get(screenName).send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("click")
                                .setLabel(erase ? "Remove download and files" : "Remove download")
                                .build());
                    } else {
                        error(resp.msg);
                    }
                }
            });
        }
    }

    /**
     * Sends the whole Download object as the PUT body, addressed by its id; a null download or a
     * negative id makes the call a silent no-op. The Download echoed back by the server is
     * ignored, and a non-null listener is refreshed with the full list via gets.
     */
    public void updateDownload(final Context ctx, final Download dl, final FbxListener<List<Download>> listener) {
        Log.i(TAG, "updateDownload");
        if (dl != null && dl.id >= 0) {
            getFbxDl().update(getSessionToken(), dl.id, dl, new Callback<FbxResp<Download>>() {
                @Override
                public void failure(RetrofitError error) {
                    handleFailure(ctx, error, new RetryListener() {
                        @Override
                        public void onRetried() {
                            updateDownload(ctx, dl, listener);
                        }
                    });
                }

                @Override
                public void success(FbxResp<Download> resp, Response respClient) {
                    if (resp.success) {
                        if (null != listener) {
                            gets(ctx, listener);
                        }
                    } else {
                        error(resp.msg);
                    }
                }
            });
        }
    }

    /**
     * Sets the status field on the caller's own object before sending, so that object keeps the
     * STOPPED value even if the request later fails.
     */
    public void pauseDownload(final Context ctx, final Download dl, final FbxListener<List<Download>> listener) {
        dl.status = Download.DownloadStatus.STOPPED.getApiName();
        updateDownload(ctx, dl, listener);
    }

    /**
     * Same pattern as pauseDownload but with the DOWNLOADING status; the whole object is sent, not
     * just its status.
     */
    public void resumeDownload(final Context ctx, final Download dl, final FbxListener<List<Download>> listener) {
        dl.status = Download.DownloadStatus.DOWNLOADING.getApiName();
        updateDownload(ctx, dl, listener);
    }

    /**
     * Does nothing unless the download's showRetry() allows it. The analytics event is sent right
     * after the asynchronous update is issued, before its outcome is known.
     */
    public void retryDownload(final Context ctx, final Download dl, final FbxListener<List<Download>> listener, ScreenName screenName) {
        if (dl.showRetry()) {
            dl.status = Download.DownloadStatus.RETRY.getApiName();
            updateDownload(ctx, dl, listener);
            TagManager.get(screenName).send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel("Retry")
                    .build());
        }
    }



    public void addDownload(final Context ctx, final String downloadUrl,
                            final String downloadDir, final AddDownloadListener listener) {
        Log.i(TAG, "addDownload");
        if (!TextUtils.isEmpty(downloadUrl)) {
            if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://") ||
                    downloadUrl.startsWith("ftp://") || downloadUrl.startsWith("magnet:")) {
                addDownloadByUrl(ctx, downloadUrl, downloadDir, listener);
            } else {
                addDownloadByFileUpload(ctx, downloadUrl, downloadDir, listener);
            }
        }
    }
    /**
     * Sends the URL through the form-encoded add endpoint, with the directory passed through
     * CryptoUtils.encode first. The retry hands the raw downloadDir back in, so the encoding is
     * applied once per attempt, never to an already encoded value.
     */
    private void addDownloadByUrl(final Context ctx, final String downloadUrl, final String downloadDir, final AddDownloadListener listener) {
        String encodedDlDir = CryptoUtils.encode(downloadDir);
        getFbxDl().add(getSessionToken(), downloadUrl, encodedDlDir, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        addDownloadByUrl(ctx, downloadUrl, downloadDir, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    listener.onAdded();
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Uploads the file at the path held in downloadUrl, as multipart with the
     * application/x-bittorrent MIME type, alongside the encoded directory. A retry goes back
     * through addDownload, so the prefix routing runs again on the same string before any new
     * upload.
     */
    private void addDownloadByFileUpload(final Context ctx, final String downloadUrl, final String downloadDir, final AddDownloadListener listener) {
        TypedFile typedFile = new TypedFile("application/x-bittorrent", new File(downloadUrl));
        String encodedDlDir = CryptoUtils.encode(downloadDir);
        getFbxDl().add(getSessionToken(), encodedDlDir, typedFile, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        addDownload(ctx, downloadUrl, downloadDir, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onAdded();
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }



    public void getDownloadStats(Context ctx) {
    }


    /**
     * Lists the files of one download task; changeDownloadFilePriority calls it again to refresh
     * the same listener after a priority change.
     */
    public void getDownloadFiles(final Context ctx, final int taskId, final FbxListener<List<DownloadFile>> listener) {
        Log.i(TAG, "getDownloadFiles");
        getFbxDl().getFiles(getSessionToken(), taskId, new Callback<FbxRespArray<DownloadFile>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getDownloadFiles(ctx, taskId, listener);
                    }
                });
            }

            @Override
            public void success(FbxRespArray<DownloadFile> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Builds a Download.Priority body from the enum's API name and PUTs it for the given file of
     * the task. On success the listener receives the task's updated file list from
     * getDownloadFiles, because the reply itself is empty. On an API-level failure the message
     * goes to error and no refresh is made.
     */
    public void changeDownloadFilePriority(final Context ctx, final int taskId, final String fileId, final Download.DownloadPriority priority, final FbxListener<List<DownloadFile>> listener) {
        Log.i(TAG, "changeDownloadFilePriority");
        Download.Priority prio = new Download.Priority();
        prio.priority = priority.getApiName();
        getFbxDl().updateFilePriority(getSessionToken(), taskId, fileId, prio, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        changeDownloadFilePriority(ctx, taskId, fileId, priority, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    getDownloadFiles(ctx, taskId, listener);
                } else {
                    error(resp.msg);
                }
            }
        });
    }



    /**
     * Sends the mode's apiValue as the new throttling setting. The listener learns whether turtle
     * mode is on from the mode the server returns, not the one requested. A returned value equal
     * to ThrottlingMode.SLOW.apiValue gives true, and any other returned value gives false.
     */
    public void updateThrottlingMode(final Context ctx, final ThrottlingMode mode, final TurtleModeListener listener) {
        Log.i(TAG, "updateThrottlingMode");
        Download.Throttling throttling = new Download.Throttling();
        throttling.throttling = mode.apiValue;
        getFbxDl().updateThrottlingMode(getSessionToken(), throttling, new Callback<FbxResp<Download.Throttling>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        updateThrottlingMode(ctx, mode, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Download.Throttling> resp, Response respClient) {
                if (resp.success) {
                    listener.turtleMode(resp.result.throttling.equals(ThrottlingMode.SLOW.apiValue));
                } else {
                    error(resp.msg);
                }
            }
        });
    }


    /**
     * Reads the download configuration; the retry path logs "Retry..." before re-issuing the same
     * call.
     */
    public void getDownloadConfig(final Context ctx, final FbxListener<DownloadConfig> listener) {
        Log.i(TAG, "getDownloadConfig");
        getFbxDl().getDownloadConfig(getSessionToken(), new Callback<FbxResp<DownloadConfig>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        Log.i(TAG, "Retry...");
                        getDownloadConfig(ctx, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<DownloadConfig> resp, Response respClient) {
                if (resp.success) {
                    Log.i(TAG, "getDownloadConfig::success");
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Sends the whole DownloadConfig as the PUT body and passes on to the listener the
     * configuration the server returns, not the one sent.
     */
    public void updateDownloadConfig(final Context ctx, final DownloadConfig config, final FbxListener<DownloadConfig> listener) {
        Log.i(TAG, "updateDownloadConfig");
        getFbxDl().updateDownloadConfig(getSessionToken(), config, new Callback<FbxResp<DownloadConfig>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        updateDownloadConfig(ctx, config, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<DownloadConfig> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }


    /**
     * Lists the trackers of one download task and passes them unchanged to the listener.
     */
    public void getDownloadTrackers(final Context ctx, final int taskId, final FbxListener<List<DownloadTracker>> listener) {
        Log.i(TAG, "getDownloadTrackers");
        getFbxDl().getTrackers(getSessionToken(), taskId, new Callback<FbxRespArray<DownloadTracker>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getDownloadTrackers(ctx, taskId, listener);
                    }
                });
            }

            @Override
            public void success(FbxRespArray<DownloadTracker> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Lists the configured feeds. Unlike the other list calls here, a null result on a successful
     * reply becomes an empty list, so a listener of this method receives a list even when the
     * server returned none.
     */
    public void getFeeds(final Context ctx, final FbxListener<List<DownloadFeed>> listener) {
        Log.i(TAG, "getFeeds");
        getFbxDl().getFeeds(getSessionToken(), new Callback<FbxRespArray<DownloadFeed>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getFeeds(ctx, listener);
                    }
                });
            }

            @Override
            public void success(FbxRespArray<DownloadFeed> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.result != null ? resp.result : Collections.<DownloadFeed>emptyList());
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Wraps the feed URL in DownloadFeed.AddDownloadFeed as the POST body and gives the listener
     * the feed object the server returns.
     */
    public void addFeed(final Context ctx, final String feedUrl, final FbxListener<DownloadFeed> listener) {
        Log.i(TAG, "addFeed");
        getFbxDl().addFeed(getSessionToken(), new DownloadFeed.AddDownloadFeed(feedUrl), new Callback<FbxResp<DownloadFeed>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        addFeed(ctx, feedUrl, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<DownloadFeed> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * On success the listener receives true, which is the reply's own success flag. On an
     * API-level failure the message comes from the error_deleting_feed string resource instead of
     * the server's msg, so ctx must still be usable when the reply arrives.
     */
    public void deleteFeed(final Context ctx, final int feedId, final FbxListener<Boolean> listener) {
        Log.i(TAG, "deleteFeed");
        getFbxDl().deleteFeed(getSessionToken(), feedId, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        deleteFeed(ctx, feedId, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.success);
                    }
                } else {
                    error(ctx.getString(R.string.error_deleting_feed));
                }
            }
        });
    }

    /**
     * Asks the server to fetch one feed again. The listener gets null as its value because the
     * reply has no result. A server-side failure is reported with the error_refreshing_feeds
     * resource, which refreshFeeds shares.
     */
    public void refreshFeed(final Context ctx, final int id, final FbxListener<Void> listener) {
        Log.i(TAG, "refreshFeed " + id);
        getFbxDl().refreshFeed(getSessionToken(), id, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        refreshFeed(ctx, id, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(null);
                    }
                } else {
                    error(ctx.getString(R.string.error_refreshing_feeds));
                }
            }
        });
    }

    /**
     * Same as refreshFeed but for all feeds in one request, with the same localized error text on
     * failure.
     */
    public void refreshFeeds(final Context ctx, final FbxListener<Void> listener) {
        Log.i(TAG, "refreshFeeds");
        getFbxDl().refreshFeeds(getSessionToken(), new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        refreshFeeds(ctx, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(null);
                    }
                } else {
                    error(ctx.getString(R.string.error_refreshing_feeds));
                }
            }
        });
    }


    /**
     * Lists the items of the feed with the given id and passes them unchanged to the listener.
     */
    public void getFeedItems(final Context ctx,final int id, final FbxListener<List<DownloadFeedItem>> listener) {
        Log.i(TAG, "getFeedItems");
        getFbxDl().getFeedItems(getSessionToken(), id, new Callback<FbxRespArray<DownloadFeedItem>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        getFeedItems(ctx, id, listener);
                    }
                });
            }

            @Override
            public void success(FbxRespArray<DownloadFeedItem> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.result);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * Both path ids come from the item itself, feed_id for the feed and id for the item, so the
     * item must carry its parent feed's id. On success the listener receives true.
     */
    public void downloadFeedItem(final Context ctx, final DownloadFeedItem feedItem, final FbxListener<Boolean> listener) {
        Log.i(TAG, "downloadFeedItem");
        getFbxDl().downloadFeedItem(getSessionToken(), feedItem.feed_id, feedItem.id, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        downloadFeedItem(ctx, feedItem, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.success);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }

    /**
     * PUTs the whole item as its new state, addressed by its feed_id and id. The listener receives
     * true on success, and the reply body is not read.
     */
    public void updateFeedItem(final Context ctx, final DownloadFeedItem feedItem, final FbxListener<Boolean> listener) {
        Log.i(TAG, "updateFeedItem");
        getFbxDl().updateFeedItem(getSessionToken(), feedItem.feed_id, feedItem.id, feedItem, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        updateFeedItem(ctx, feedItem, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.success);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }


    /**
     * Marks all items of one feed as read in a single request; the listener receives true on
     * success.
     */
    public void markAllFeedItemAsRead(final Context ctx, final int feedId, final FbxListener<Boolean> listener) {
        Log.i(TAG, "markAllFeedItemAsRead");
        getFbxDl().markAllFeedItemAsRead(getSessionToken(), feedId, new Callback<FbxResp<Void>>() {
            @Override
            public void failure(RetrofitError error) {
                handleFailure(ctx, error, new RetryListener() {
                    @Override
                    public void onRetried() {
                        markAllFeedItemAsRead(ctx, feedId, listener);
                    }
                });
            }

            @Override
            public void success(FbxResp<Void> resp, Response respClient) {
                if (resp.success) {
                    if (null != listener) {
                        listener.onRetrieved(resp.success);
                    }
                } else {
                    error(resp.msg);
                }
            }
        });
    }
}
