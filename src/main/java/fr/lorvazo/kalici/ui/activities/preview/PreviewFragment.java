/*
 * Shows a zoomable preview of one file, loaded into a PhotoView with Glide. The file info comes
 * from the arguments set by newInstance, and onViewCreated starts the first load. Each load builds
 * the file's inline URL for a quality string and sends the session token as a header. On failure
 * the fragment shows an error title with two buttons: one retries at the current quality, and one
 * first steps to the previous entry of IMAGE_QUALITIES.
 */
package fr.lorvazo.kalici.ui.activities.preview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxFileRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;

import uk.co.senab.photoview.PhotoView;

public class PreviewFragment extends Fragment {
    private static final String KEY_FILE_INFO = "file_info";
    /**
     * Quality strings passed to inlineUrl; mCurrentQuality indexes this array and only ever moves
     * toward index 0.
     */
    private static final String[] IMAGE_QUALITIES = new String[]{"480p" , "720p" , "1080p", ""};
    private PhotoView mPhotoView;
    private View mProgress;
    private FileInfo mData;
    private TextView mReloadTitle;
    private View mReloadBtn, mReloadInfBtn;
    private int mCurrentQuality;
    public PreviewFragment() {
        // Starts at the last entry, index 3.
        mCurrentQuality = IMAGE_QUALITIES.length - 1;
    }

    public static PreviewFragment newInstance(FileInfo data) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_FILE_INFO, data);

        PreviewFragment fragment = new PreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Steps the index down once and returns the new entry: from index 3, successive calls give
     * 1080p, 720p, 480p, then stay at 480p because the index never goes below 0.
     */
    public String getInfQuality() {
        if (mCurrentQuality >0) {
            mCurrentQuality--;
        }
        return getQuality();
    }

    public String getQuality() {
        return IMAGE_QUALITIES[mCurrentQuality];
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_preview, container, false);
        mPhotoView = (PhotoView) v.findViewById(R.id.photo_view);
        mProgress = v.findViewById(android.R.id.progress);
        mReloadTitle = (TextView) v.findViewById(R.id.reload_title);
        mReloadBtn = v.findViewById(R.id.reload);
        mReloadInfBtn = v.findViewById(R.id.reload_inf);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Without arguments nothing is loaded and mData stays null, and loadPreview reads
            // mData, so it is only called here.
            mData = getArguments().getParcelable(KEY_FILE_INFO);
            loadPreview(getQuality());
        }
    }

    private void loadPreview(String quality) {
        // toggleVisibility(true) also hides mProgress, so mProgress is made visible again just
        // after.
        toggleVisibility(true);
        mProgress.setVisibility(View.VISIBLE);
        // Load file preview
        GlideUrl url = new GlideUrl(FreeboxFileRpc.getInstance().inlineUrl(getContext(), mData, quality), new LazyHeaders.Builder()
                .addHeader("X-Fbx-App-Auth", FreeboxRpc.getSessionToken()).build());
        Glide.with(getContext())
                .load(url)
                .fitCenter()
                .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Glide can report after the fragment is detached, while getString and the
                        // view updates need it attached.
                        if (isAdded()) {
                            toggleVisibility(false);
                            mProgress.setVisibility(View.GONE);
                            mReloadTitle.setText(getString(R.string.preview_error_loading, mData.name));

                            // The listeners are set again on every failure, and each click starts
                            // a new load, which hides the error controls through toggleVisibility.
                            mReloadBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadPreview(getQuality());
                                }
                            });

                            mReloadInfBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadPreview(getInfQuality());
                                }
                            });
                        }
                        // Returning false lets Glide carry on with its own handling of the result
                        // for the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (isAdded()) {
                            // Hides the progress and the error controls now that the image is
                            // ready.
                            toggleVisibility(true);
                        }
                        return false;
                    }
                })
                .into(mPhotoView);
    }

    /**
     * true hides the progress, the error title and both buttons, and false shows all four.
     */
    private void toggleVisibility(boolean success) {
        int visibility = success ? View.GONE : View.VISIBLE;
        mProgress.setVisibility(visibility);
        mReloadTitle.setVisibility(visibility);
        mReloadBtn.setVisibility(visibility);
        mReloadInfBtn.setVisibility(visibility);
    }
}
