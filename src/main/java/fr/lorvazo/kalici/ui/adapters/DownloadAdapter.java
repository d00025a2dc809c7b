/*
 * Lists downloads in a ListView. The full list in mData is kept sorted by the current comparator,
 * while the adapter itself shows only the entries that pass a status filter. setData and setSort
 * sort mData and then rerun the filter with the last constraint, and publishResults replaces the
 * displayed items with the filtered result. The chosen sort order and its direction are saved in
 * shared preferences and restored by init. Each row shows name, status, progress, speeds,
 * transferred sizes, ratio and priority, plus a start/stop or retry action and an overflow button
 * tagged with its row position.
 */
package fr.lorvazo.kalici.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.widgets.ProgressButton;
import fr.lorvazo.kalici.utils.ConvUtils;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Download ArrayAdapter implementation
 */
public class DownloadAdapter extends ArrayAdapter<Download> {

    private static final String TAG = DownloadAdapter.class.getSimpleName();

    private DecimalFormat df, df2dig, df1dig;

    /**
     * Full sorted list from setData, while the adapter's own items hold only the filtered subset.
     */
    private List<Download> mData;
    /**
     * Last list published by the filter.
     */
    private List<Download> mFilteredData;
    /**
     * Last filter constraint, reapplied after every data or sort change; null means every download
     * is kept.
     */
    private CharSequence mFilter;
    /**
     * Comparator used by setData and setSort, ascending default order unless init restores a saved
     * one.
     */
    private Comparator<Download> mSort = Download.Order.DEFAULT.ascending();
    private FbxListener<List<Download>> mDownloadListener;

    private View.OnClickListener mActionClickListener;

    /**
     * Colors are resolved once in init and reused on every row bind.
     */
    private int WHITE, GREY, PROGRESS_BG, ORANGE;

    /**
     * Constructor
     * @param ctx Context
     * @param downloadListener download action listener
     * @param listener OnClick listener
     */
    public DownloadAdapter(Context ctx,
                           FbxListener<List<Download>> downloadListener,
                           View.OnClickListener listener) {
        super(ctx, R.layout.download_list_item);
        mActionClickListener = listener;
        mDownloadListener = downloadListener;
        init();
    }

    /**
     * Constructor
     * @param ctx Context
     * @param torrents initial downloads
     */
    public DownloadAdapter(Context ctx, List<Download> torrents) {
        // This constructor seeds the adapter with an initial list and leaves both listeners null.
        super(ctx, R.layout.download_list_item, torrents);
        init();
    }

    private void init(){
        Resources res = getContext().getResources();
        WHITE = res.getColor(android.R.color.white);
        GREY = res.getColor(R.color.grey_disable);
        PROGRESS_BG = res.getColor(R.color.progress_bg);
        ORANGE = res.getColor(R.color.progress_queue);
        df = new DecimalFormat("0");
        df2dig = new DecimalFormat("0.00");
        df1dig = new DecimalFormat("0.0");

        // get previous sort order
        int downloadSortId = SharedPreferencesUtils.get(getContext(), SharedPreferencesUtils.PreferencesKey.DL_SORT_ID, -1);
        // -1 means no order was saved, so the default ascending comparator is kept and the reverse
        // flag is not read.
        if (downloadSortId == -1) {
            return;
        }

        // The saved reverse flag chooses between the descending and ascending comparator for the
        // saved order id.
        boolean reverseOrder = SharedPreferencesUtils.get(getContext(), SharedPreferencesUtils.PreferencesKey.IS_REVERSE_DL_SORT, false);
        if (reverseOrder) {
            mSort = Download.Order.getOrder(downloadSortId).descending();
        } else {
            mSort = Download.Order.getOrder(downloadSortId).ascending();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;

        // Rows are inflated once and their child views cached in a Holder tag, which recycled rows
        // reuse.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.download_list_item, null);
            holder = new Holder();
            holder.line1           = (TextView)         convertView.findViewById(R.id.line1);
            holder.line2           = (TextView)         convertView.findViewById(R.id.line2);
            holder.progress        = (ProgressButton)   convertView.findViewById(R.id.torrent_download_progress);
            holder.overflow        = (ImageView)        convertView.findViewById(R.id.action_button);
            holder.speed           = (TextView)         convertView.findViewById(R.id.speed);
            holder.speedUp         = (TextView)         convertView.findViewById(R.id.speed_up);
            holder.receive         = (TextView)         convertView.findViewById(R.id.receive_val);
            holder.sent            = (TextView)         convertView.findViewById(R.id.sent_val);
            holder.ratio           = (TextView)         convertView.findViewById(R.id.ratio_deno);
            holder.prio            = (TextView)         convertView.findViewById(R.id.prio_val);
            holder.actionResume    = (TextView)         convertView.findViewById(R.id.action_resume);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final Download dl = getItem(position);

        // The ratio feeds both the sent line and the ratio line.
        float ratio = dl.getRatio();

        holder.line1.setText(dl.getClearName());
        // Active downloads get white text and all others grey.
        holder.line1.setTextColor(dl.isActiveStatus() ? WHITE : GREY);
        holder.line1.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        holder.line2.setText(dl.getStatus().getResName());
        holder.line2.setCompoundDrawablesWithIntrinsicBounds(dl.getIconResStatus(), 0, 0, 0);
        // Text, drawable and text color are reset on every bind, because rows are recycled and the
        // status switch below sets only some of them.
        holder.progress.setText("");
        holder.progress.setDrawable(null);
        holder.progress.setTextColor(dl.isActiveStatus() ? WHITE : GREY);
        holder.progress.setBgColor(PROGRESS_BG);

        // Progress bar
        holder.progress.setProgress(Math.min(dl.getProgress(), 100));
        // At 100% or more a finished icon is set, and the status switch may then replace it with a
        // variant for stopped, done, downloading, error or seeding.
        if(dl.getProgress() >= 100) {
            holder.progress.setDrawable(getContext().getResources().getDrawable(R.drawable.ic_finished));
        }

        Pair<String, String> dlSpeed = ConvUtils.getHumanSizeSpeed(dl.rxRate);
        holder.speed.setText(dlSpeed.first + " " + dlSpeed.second);
        Pair<String, String> upSpeed = ConvUtils.getHumanSizeSpeed(dl.txRate);
        holder.speedUp.setText(upSpeed.first + " " + upSpeed.second);
        String receiveVal = Formatter.formatFileSize(getContext(), dl.rxBytes)  + " / " + Formatter.formatFileSize(getContext(), dl.size).toUpperCase();
        // Only the label part is greyed: the span length is the label's length, so the value after
        // the space keeps the view's color.
        applyLineStyle(holder.receive, getContext().getString(R.string.receive) + " " + receiveVal, getContext().getString(R.string.receive).length());
        // The second figure is the size scaled by the ratio, so a size of 1,000,000 bytes with
        // ratio 1.5 formats 1,500,000 bytes.
        String sentVal = Formatter.formatFileSize(getContext(), dl.txBytes) + " / " + Formatter.formatFileSize(getContext(), (long) (dl.size * ratio)).toUpperCase();
        applyLineStyle(holder.sent, getContext().getString(R.string.sent) + " " + sentVal, getContext().getString(R.string.sent).length());
        applyLineStyle(holder.ratio, getContext().getString(R.string.ratio) + " x" + ratio, getContext().getString(R.string.ratio).length());
        applyLineStyle(holder.prio, getContext().getString(R.string.priority) + " " + getContext().getString(dl.getPriority().getResName()).toUpperCase(), getContext().getString(R.string.priority).length());

        holder.actionResume.setText(dl.getDownloadStatus(getContext()));
        holder.actionResume.setCompoundDrawablesWithIntrinsicBounds(dl.getStatusDrawableRes(), 0, 0, 0);

        // click action
        holder.actionResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errored downloads are retried through the RPC, and every other status toggles
                // start/stop; both report results to mDownloadListener.
                if (dl.getStatus() == Download.DownloadStatus.ERROR) {
                    FreeboxDownloadRpc.getInstance().retryDownload(getContext(), dl, mDownloadListener, ScreenName.DOWNLOAD);
                } else {
                    dl.startStop(getContext(), mDownloadListener, ScreenName.DOWNLOAD);
                }
            }
        });

        // The status picks the progress color and the finished-icon variant, and any status not
        // listed keeps the values reset above.
        switch (dl.getStatus()) {
            case STOPPED:
            case STOPPING:
                holder.progress.setProgressColor(getContext().getResources().getColor(R.color.progress_pause));
                if(dl.getProgress() >= 100) {
                    holder.progress.setDrawable(getContext().getResources().getDrawable(R.drawable.ic_finished_done));
                }
                break;
            case DONE:
                holder.progress.setProgressColor(getContext().getResources().getColor(R.color.progress_pause));
                holder.progress.setDrawable(getContext().getResources().getDrawable(R.drawable.ic_finished_done));
                break;
            case DOWNLOADING:
                holder.progress.setProgressColor(getContext().getResources().getColor(R.color.progress_dl));
                // ETA is in seconds and converted to milliseconds for the duration text, and an
                // ETA of 0 leaves the plain status name.
                if (dl.eta != 0)
                    holder.line2.setText(getContext().getString(R.string.time_left, ConvUtils.getDurationBreakdown(getContext(), TimeUnit.SECONDS.toMillis((dl.eta)))));
                if(dl.getProgress() >= 100) {
                    holder.progress.setDrawable(getContext().getResources().getDrawable(R.drawable.ic_finished_blue));
                }
                break;
            case CHECKING:
                holder.progress.setProgressColor(ORANGE);
                break;
            case ERROR:
                holder.progress.setProgressColor(getContext().getResources().getColor(R.color.progress_error));
                // For errors, the status line is replaced with a readable form of dl.error.
                holder.line2.setText(ConvUtils.getHumanError(getContext(), dl.error));
                if(dl.getProgress() >= 100) {
                    holder.progress.setDrawable(getContext().getResources().getDrawable(R.drawable.ic_finished_red));
                }
                break;
            case QUEUED:
                holder.progress.setProgressColor(ORANGE);
                break;
            case SEEDING:
                // The current progress is appended to the status text, for example "<status>
                // (75%)".
                holder.line2.setText(holder.line2.getText() + " (" + dl.getProgress() + "%)");
                holder.progress.setProgressColor(getContext().getResources().getColor(R.color.progress_seed));
                holder.progress.setDrawable(getContext().getResources().getDrawable(R.drawable.ic_finished));
                holder.progress.setTextColor(getContext().getResources().getColor(R.color.progress_seed));
                break;
        }

        // The overflow button carries the row position so the shared action listener can find the
        // download.
        holder.overflow.setTag(position);
        holder.overflow.setOnClickListener(mActionClickListener);
        return convertView;
    }

    /**
     * Colors the first spanEnd characters grey. Callers pass the label's length, so for a
     * four-letter label followed by " x1.5" only those four characters are grey.
     */
    private void applyLineStyle(TextView tv, String text, int spanEnd) {
        Spannable span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.grey_99)), 0, spanEnd, 0);
        tv.setText(span, TextView.BufferType.SPANNABLE);
    }

    static class Holder {
        TextView line1;
        TextView line2;
        ProgressButton progress;
        ImageView overflow;
        TextView speed, speedUp, sent, receive, ratio, prio;
        TextView actionResume;
    }

    /**
     * Set datas
     */
    public void setData(List<Download> list) {
        // Automatic notification is turned off so the clear and addAll in publishResults do not
        // each refresh the list; publishResults notifies once at the end.
        setNotifyOnChange(false);
        mData = list;
        if (mData != null) {
            // The caller's list is sorted in place and then kept as mData.
            Collections.sort(mData, mSort);
        }
        // The last constraint is reapplied to the new data, and the visible items change when the
        // filter publishes its results.
        getFilter().filter(mFilter);
    }

    /**
     * Set the sort order, reversing it when the same order is chosen again
     * @param sort sort order
     */
    public void setSort(Download.Order sort) {
        // Calls made before any data arrives are ignored, so nothing is saved either.
        if (mData == null) {
            return;
        }
        // Picking the order that is already active (the same instance) switches to its descending
        // comparator. Because mSort then no longer equals sort, picking it a third time goes back
        // to ascending.
        if(mSort == sort) {
            mSort = sort.descending();
            SharedPreferencesUtils.set(getContext(), SharedPreferencesUtils.PreferencesKey.IS_REVERSE_DL_SORT, true);
            Log.i(TAG, " Nouveau Tri : " + sort + " (desc)");
        } else {
            mSort = sort;
            SharedPreferencesUtils.set(getContext(), SharedPreferencesUtils.PreferencesKey.IS_REVERSE_DL_SORT, false);
            Log.i(TAG, " Nouveau Tri : " + sort + " (asc)");
        }
        Collections.sort(mData, mSort);
        getFilter().filter(mFilter);

        // store sort key
        SharedPreferencesUtils.set(getContext(), SharedPreferencesUtils.PreferencesKey.DL_SORT_ID, sort.getOrder());
    }

    /**
     * Get the filter string
     * @return the printable filter
     */
    public CharSequence getFilterStr() {
        return mFilter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Filter getFilter() {
        // A new Filter is built on every call, and each one captures this adapter's fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint is stored here so later setData and setSort calls reapply it.
                mFilter = constraint;
                FilterResults results = new FilterResults();
                List <Download> list = mData;
                if (list == null) {
                    results.values = new ArrayList<>();
                    results.count = 0;
                } else {
                    int count = list.size();
                    final ArrayList<Download> nlist = new ArrayList<>(count);

                    // keep all data when there is no filter or it is the "ALL" status, otherwise filter by DownloadStatus
                    if (constraint == null || getContext().getString(Download.DownloadStatus.ALL.getResName()).equals(constraint)) {
                        nlist.addAll(mData);
                    } else {
                        // Filter this !
                        for (int i = 0; i < count; i++) {
                            Download dl = list.get(i);
                            if (dl.getStatus() == Download.DownloadStatus.getDownloadStatusByName(getContext(), (String) constraint)) {
                                nlist.add(dl);
                            }
                        }
                    }
                    results.values = nlist;
                    results.count = nlist.size();

                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The visible items are replaced with the filtered list before a single change
                // notification.
                mFilteredData = (ArrayList<Download>) results.values;
                clear();
                if(mFilteredData != null) {
                    addAll(mFilteredData);
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Get the sorter
     * @return the sorter
     */
    public Comparator<Download> getSort() { return mSort; }
}
