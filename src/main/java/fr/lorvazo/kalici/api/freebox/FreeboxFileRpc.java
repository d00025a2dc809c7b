/*
 * Runs file operations on the Freebox filesystem and storage endpoints: listing, moving, copying,
 * removing, making folders, renaming, archiving, listing partitions, building download and inline
 * URLs, and downloading a file. Each network call uses the Retrofit client from getFbxFile(),
 * except download, which uses getBinaryClient. Each call sends the session token, gives a
 * successful result to the listener, passes the message to error() when the success flag is false,
 * and on a transport failure gives handleFailure a RetryListener that repeats the call with its
 * first arguments. move, remove and archive hand the listener a TaskInfo. copy, mkdir and rename
 * instead list the folder they affected again, so their listener gets that folder's fresh content.
 */
package fr.lorvazo.kalici.api.freebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import fr.lorvazo.kalici.models.freebox.DiskPartition;
import fr.lorvazo.kalici.models.freebox.FbxResp;
import fr.lorvazo.kalici.models.freebox.FbxRespArray;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.models.freebox.files.TaskInfo;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RetryListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.EncodedPath;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Freebox file class
 */
public class FreeboxFileRpc extends FreeboxRpc {

    private static final String TAG = FreeboxFileRpc.class.getSimpleName();

    // conflict resolution modes
    public static final String OVERWRITE = "overwrite";
    /**
     * move and copy put their conflictRes argument unchanged into FileMove.mode, so these strings
     * are the values that field carries when a caller passes one of them.
     */
    public static final String BOTH = "both";
    public static final String SKIP = "skip";

    public static final String RECENT = "recent";

    /**
     * Created on the first getInstance() call; the private constructor makes getInstance() the
     * only way to get one.
     */
    private static FreeboxFileRpc INSTANCE = null;

    public static FreeboxFileRpc getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new FreeboxFileRpc();
        }
        return INSTANCE;
    }

    private FreeboxFileRpc() {
    }

    public FbxFile getClient() {
        return null;
    }

    public interface FbxFile {
        /**
         * @param fbxSessionToken
         * @param path
         * @param removeHidden
         * @param countSubFolder
         * @param callback
         */
        @GET("/fs/ls/{path}")
        void list(@Header("X-Fbx-App-Auth") String fbxSessionToken, @EncodedPath("path") String path, @Query("countSubFolder") int countSubFolder, @Query("removeHidden") int removeHidden, Callback<FbxRespArray<FileInfo>> callback);

        /**
         * @param fbxSessionToken
         * @param request
         * @param callback
         */
        @POST("/fs/mv")
        void move(@Header("X-Fbx-App-Auth") String fbxSessionToken, @Body FileInfo.FileMove request, Callback<FbxResp<TaskInfo>> callback);

        /**
         * @param fbxSessionToken
         * @param request
         * @param callback
         */
        @POST("/fs/cp")
        void copy(@Header("X-Fbx-App-Auth") String fbxSessionToken, @Body FileInfo.FileMove request, Callback<FbxRespArray<FileInfo>> callback);

        /**
         * @param fbxSessionToken
         * @param request
         * @param callback
         */
        @POST("/fs/rm")
        void remove(@Header("X-Fbx-App-Auth") String fbxSessionToken, @Body FileInfo.FileMove request, Callback<FbxResp<TaskInfo>> callback);

        /**
         * @param fbxSessionToken
         * @param request
         * @param callback
         */
        @POST("/fs/mkdir")
        void mkdir(@Header("X-Fbx-App-Auth") String fbxSessionToken, @Body FileInfo.FileMkdir request, Callback<FbxRespArray<FileInfo>> callback);

        /**
         * @param fbxSessionToken
         * @param request
         * @param callback
         */
        @POST("/fs/rename")
        void rename(@Header("X-Fbx-App-Auth") String fbxSessionToken, @Body FileInfo.FileRename request, Callback<FbxResp<String>> callback);

        /**
         * @param fbxSessionToken
         * @param request
         * @param callback
         */
        @POST("/fs/archive")
        void archive(@Header("X-Fbx-App-Auth") String fbxSessionToken, @Body FileInfo.FileArchive request, Callback<FbxResp<TaskInfo>> callback);

        /**
         * @param fbxSessionToken
         * @param callback
         */
        @GET("/storage/partition/")
        void getPartitions(@Header("X-Fbx-App-Auth") String fbxSessionToken, Callback<FbxRespArray<DiskPartition>> callback);

        /**
         * @param fbxSessionToken
         * @param path
         * @param callback
         */
        @GET("/dl/{path}")
        void download(@Header("X-Fbx-App-Auth") String fbxSessionToken, @Path(value = "path") String path, Callback<File> callback);
    }

    /**
     * List files under a path
     *
     * @param context
     * @param listener
     */
    public void list(final Context context, final String path, final FbxListener<ArrayList<FileInfo>> listener) {

        Log.i(TAG, "list");

        // A non-empty path is sent unchanged in the encoded path segment; only a null or empty one
        // is replaced below.
        String lPath = path;
        // TextUtils.isEmpty treats null and "" the same way. Either one becomes the root "/" in
        // URL-safe Base64 with no line wrapping, so it can go straight into the unencoded path
        // segment.
        if (TextUtils.isEmpty(lPath)) {
            // default to root
            lPath = new String(Base64.encode("/".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        }

        // The two 1 values set countSubFolder and removeHidden, in that order.
        getFbxFile().list(getSessionToken(), lPath, 1, 1, new Callback<FbxRespArray<FileInfo>>() {
            @Override
            public void success(FbxRespArray<FileInfo> resp, Response response) {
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
                        // The retry passes the original path, so an empty one is set to the root
                        // again.
                        list(context, path, listener);
                    }
                });
            }
        });
    }

    /**
     * Move given files to a distant path as a Freebox Task.
     *
     * @param context
     * @param files
     * @param dest
     * @param conflictRes
     * @param listener
     */
    public void move(final Context context, final List<FileInfo> files, final String dest, final String conflictRes, final FbxListener<TaskInfo> listener) {

        Log.i(TAG, "move");

        // Only each FileInfo's path is sent. files must not be null, and an empty list still sends
        // a request with no files.
        ArrayList<String> filesArray = new ArrayList<String>();
        for (FileInfo fi : files) {
            filesArray.add(fi.path);
        }

        FileInfo.FileMove fileMove = new FileInfo.FileMove();
        fileMove.dst = dest;
        fileMove.files = filesArray;
        // conflictRes goes into mode unchanged. For example, passing SKIP sends mode "skip".
        fileMove.mode = conflictRes;

        getFbxFile().move(getSessionToken(), fileMove, new Callback<FbxResp<TaskInfo>>() {
            @Override
            public void success(FbxResp<TaskInfo> resp, Response response) {
                if (resp.success) {
                    if (null != listener) {
                        // The listener gets the TaskInfo describing the move task, not the moved
                        // files.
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
                        // The retry builds the body again from the same files list.
                        move(context, files, dest, conflictRes, listener);
                    }
                });
            }
        });
    }

    /**
     * Copy a list of files to the given path.
     *
     * @param context
     * @param files
     * @param dest
     * @param conflictRes
     * @param listener
     */
    public void copy(final Context context, final List<String> files, final String dest, final String conflictRes, final FbxListener<ArrayList<FileInfo>> listener) {

        Log.i(TAG, "copy");

        FileInfo.FileMove fileMove = new FileInfo.FileMove();
        fileMove.dst = dest;
        // Unlike move, copy takes path strings directly. Copying them into a new list means later
        // changes to the caller's list do not change this request, though a retry reads the
        // caller's list again.
        fileMove.files = new ArrayList<String>(files);
        fileMove.mode = conflictRes;

        getFbxFile().copy(getSessionToken(), fileMove, new Callback<FbxRespArray<FileInfo>>() {
            @Override
            public void success(FbxRespArray<FileInfo> resp, Response response) {
                if (resp.success) {
                    if (null != listener) {
                        // The copy reply is not passed on. dest is listed instead, so the listener
                        // gets dest's content, and only if that listing succeeds. With a null
                        // listener, no listing happens at all.
                        list(context, dest, listener);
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
                        // The retry repeats the copy with the same destination and conflict mode.
                        copy(context, files, dest, conflictRes, listener);
                    }
                });
            }
        });
    }


    /**
     * Remove a list of files under a given path as a Freebox Task.
     *
     * @param context
     * @param path
     * @param files
     * @param listener
     */
    public void remove(final Context context, final String path, final List<FileInfo> files, final FbxListener<TaskInfo> listener) {

        Log.i(TAG, "remove");

        ArrayList<String> filesArray = new ArrayList<String>();
        for (FileInfo fi : files) {
            filesArray.add(fi.path);
        }

        // Only files is set; dst and mode keep whatever values a new FileMove starts with.
        FileInfo.FileMove fileMove = new FileInfo.FileMove();
        fileMove.files = filesArray;

        getFbxFile().remove(getSessionToken(), fileMove, new Callback<FbxResp<TaskInfo>>() {
            @Override
            public void success(FbxResp<TaskInfo> resp, Response response) {
                if (resp.success) {
                    if (null != listener) {
                        // The listener gets the TaskInfo for the removal.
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
                        // The retry passes the same path and files again.
                        remove(context, path, files, listener);
                    }
                });
            }
        });
    }


    /**
     * Create a folder under a given path.
     *
     * @param context
     * @param parent
     * @param dir
     * @param listener
     */
    public void mkdir(final Context context, final String parent, final String dir, final FbxListener<ArrayList<FileInfo>> listener) {

        Log.i(TAG, "mkdir");

        FileInfo.FileMkdir fileMkdir = new FileInfo.FileMkdir();
        // dirname and parent fill the FileMkdir body as given, with no check for an empty name.
        fileMkdir.dirname = dir;
        fileMkdir.parent = parent;

        getFbxFile().mkdir(getSessionToken(), fileMkdir, new Callback<FbxRespArray<FileInfo>>() {
            @Override
            public void success(FbxRespArray<FileInfo> resp, Response response) {
                if (resp.success) {
                    if (null != listener) {
                        // The listener gets the parent folder listed again rather than the mkdir
                        // reply. With a null listener, nothing more happens after a success.
                        list(context, parent, listener);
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
                        // The retry repeats the creation under the same parent.
                        mkdir(context, parent, dir, listener);
                    }
                });
            }
        });
    }


    /**
     * Renames a file or a folder.
     *
     * @param context
     * @param src
     * @param dst
     * @param listener
     */
    public void rename(final Context context, final String currentPath, final String src, final String dst, final FbxListener<ArrayList<FileInfo>> listener) {

        // currentPath is not sent to the box. Only src and dst fill the FileRename body, and
        // currentPath is the folder listed again after the rename succeeds.
        Log.i(TAG, "rename");

        FileInfo.FileRename fileRename = new FileInfo.FileRename();
        fileRename.src = src;
        fileRename.dst = dst;

        getFbxFile().rename(getSessionToken(), fileRename, new Callback<FbxResp<String>>() {
            @Override
            public void success(FbxResp<String> resp, Response response) {
                if (resp.success) {
                    if (null != listener) {
                        // The String result of the rename is dropped; the listener gets the
                        // listing of currentPath.
                        list(context, currentPath, listener);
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
                        // The retry repeats the rename with the same source, destination and
                        // folder to list.
                        rename(context, currentPath, src, dst, listener);
                    }
                });
            }
        });
    }

    /**
     * Archives files as a Freebox Task.
     *
     * @param context
     * @param files
     * @param dst
     * @param listener
     */
    public void archive(final Context context, final String currentPath, final List<FileInfo> files, final String dst, final FbxListener<TaskInfo> listener) {

        Log.i(TAG, "archive");

        // As in move, only each FileInfo's path is sent, and files must not be null.
        ArrayList<String> filesPath = new ArrayList<String>();
        for (FileInfo fi : files) {
            filesPath.add(fi.path);
        }

        FileInfo.FileArchive fileArchive = new FileInfo.FileArchive();
        fileArchive.files = filesPath;
        // dst is set on the body unchanged.
        fileArchive.dst = dst;

        getFbxFile().archive(getSessionToken(), fileArchive, new Callback<FbxResp<TaskInfo>>() {
            @Override
            public void success(FbxResp<TaskInfo> resp, Response response) {
                if (resp.success) {
                    if (null != listener) {
                        // The listener gets the TaskInfo for the archive task.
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
                        // The retry passes the same files and destination again.
                        archive(context, currentPath, files, dst, listener);
                    }
                });
            }
        });
    }

    /**
     * Retrieve Disks partitions
     *
     * @param context
     * @param listener
     */
    public void getPartitions(final Context context, final FbxListener<ArrayList<DiskPartition>> listener) {

        Log.i(TAG, "getPartitions");

        getFbxFile().getPartitions(getSessionToken(), new Callback<FbxRespArray<DiskPartition>>() {
            @Override
            public void success(FbxRespArray<DiskPartition> diskPartitionFbxRespArray, Response response) {
                // The partition list is handed over as received, with no filtering.
                if (diskPartitionFbxRespArray.success) {
                    if (null != listener) {
                        listener.onRetrieved(diskPartitionFbxRespArray.result);
                    }
                } else {
                    error(diskPartitionFbxRespArray.msg);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleFailure(context, retrofitError, new RetryListener() {
                    @Override
                    public void onRetried() {
                        // The retry asks for the partitions again with a fresh session token.
                        getPartitions(context, listener);
                    }
                });
            }
        });
    }

    /**
     * Returns the Url at which to download the file asked.
     *
     * @param context
     * @param fileInfo
     * @return
     */
    public String downloadUrl(final Context context, final FileInfo fileInfo) {
        // Joins the base URL, "/dl/" and fileInfo.path as they are, with no encoding and no
        // session token. For example, a path of abc gives getBaseUrl(context) + "/dl/abc".
        return getBaseUrl(context) + "/dl/" + fileInfo.path;
    }

    /**
     * Returns the Url at which to view the file asked.
     *
     * @param context
     * @param fileInfo
     * @return
     */
    public String inlineUrl(final Context context, final FileInfo fileInfo, final String thumbnailSize) {
        // The same URL as downloadUrl, followed by inline=1 and the thumbnail size as query
        // values. For example, a size of small ends the URL with ?inline=1&thumbnail=small, and a
        // null size appends the text null.
        return getBaseUrl(context) + "/dl/" + fileInfo.path + "?inline=1&thumbnail=" + thumbnailSize;
    }

    /**
     * Downloads the file.
     *
     * @param context
     * @param fileInfo
     * @param listener
     */
    public void download(final Context context, final FileInfo fileInfo, final FbxListener<File> listener) {

        // There is no success flag to check here: any File that reaches success goes straight to
        // the listener. fileInfo.path goes through @Path, so it is URL-encoded, unlike the paths
        // in downloadUrl.
        getBinaryClient(context, FbxFile.class, fileInfo.name).download(getSessionToken(), fileInfo.path, new Callback<File>() {
            @Override
            public void success(File file, Response response) {
                if (null != listener) {
                    listener.onRetrieved(file);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleFailure(context, retrofitError, new RetryListener() {
                    @Override
                    public void onRetried() {
                        // The retry runs the whole download again with a newly built binary
                        // client.
                        download(context, fileInfo, listener);
                    }
                });
            }
        });
    }

}
