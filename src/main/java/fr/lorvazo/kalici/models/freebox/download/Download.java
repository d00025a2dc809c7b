/*
 * Models one download task and turns its raw fields into what the UI shows: progress, labels,
 * icons, ratios and dates. Gson maps the JSON keys in the SerializedName annotations onto these
 * fields. getStatus maps the status string to DownloadStatus on every call, and most display
 * helpers branch on that result, so an unknown status string is treated as ALL. startStop, pause
 * and resume send commands through FreeboxDownloadRpc with the caller's listener, then reschedule
 * the download notification service. The nested enums translate between API strings, localized
 * labels and sort orders, and the Parcelable members copy every field in one fixed order.
 */
package fr.lorvazo.kalici.models.freebox.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.annotations.SerializedName;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.services.NotificationDownloadsService;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.utils.ConvUtils;
import fr.lorvazo.kalici.utils.CryptoUtils;
import fr.lorvazo.kalici.utils.KaliciClearName;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Download implements Parcelable {

	public static final int ALL_DOWNLOADS = -1;
	public int id;
	public String type;
	public String name;
	public String status;
	public long size;
	/**
	 * Position in the download queue, compared by Order.QUEUE.
	 */
	@SerializedName("queue_pos")
	public int queuePos;
	@SerializedName("io_priority")
	public String ioPriority;
	@SerializedName("tx_bytes")
	public long txBytes;
	@SerializedName("rx_bytes")
	public long rxBytes;
	@SerializedName("tx_rate")
	public long txRate;
	@SerializedName("rx_rate")
	public long rxRate;
	/**
	 * Upload and download percentages are in hundredths of a percent. getProgress divides them by
	 * 100, so 4567 becomes 45.
	 */
	@SerializedName("tx_pct")
	public int txPct;
	@SerializedName("rx_pct")
	public int rxPct;
	public String error;
	/**
	 * Creation time in seconds. getCreateTs scales it to milliseconds, and Order.CREATED compares
	 * the raw value.
	 */
	@SerializedName("created_ts")
	private long createdTs;
	/**
	 * Remaining time in seconds. getFullStatus converts it to milliseconds and omits it when zero.
	 */
	public long eta;
	@SerializedName("download_dir")
	public String downloadDir;
	/**
	 * Stop ratio in hundredths, so 150 means 1.5. See getRatio and setRatio.
	 */
	@SerializedName("stop_ratio")
	public int stopRatio;
	@SerializedName("archive_password")
	public String archivePassword;

    /**
     * createdTs is a long, so multiplying by 1000 cannot overflow an int.
     */
    public Date getCreateTs() {
        return new Date(createdTs * 1000);
    }
	/**
	 * Integer division drops the fraction, so rxPct 4567 gives 45. Once the download side is
	 * complete (rxPct at least 10000) and the task is seeding, progress follows the upload
	 * percentage instead, capped at 100: txPct 25000 gives 250, which is returned as 100.
	 */
	public int getProgress() {
		int torrentProgress = rxPct / 100;
		if (rxPct >= 10000 && getStatus() == DownloadStatus.SEEDING) {
			torrentProgress = txPct / 100;
			if (torrentProgress > 100) {
				torrentProgress = 100;
			}
		}
		return torrentProgress;
	}

	/**
	 * The pattern comes from the default shared preferences under format_date, falling back to
	 * dd/MM/yy H:mm. A stored pattern that SimpleDateFormat rejects makes this throw
	 * IllegalArgumentException. A new formatter is built on each call.
	 */
	public String getFormattedCreatedDate(Context ctx) {
		String pattern = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("format_date", "dd/MM/yy H:mm");
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		return sdf.format(getCreateTs());
	}

	public String getClearDownloadDir() {
		return CryptoUtils.decode(downloadDir);
	}

	/**
	 * Wrapper for a download list response: success flag, error code and message, total count and
	 * the result list.
	 */
	public static class DownloadsContainer {

		public int total;
		public boolean success;
		@SerializedName("error_code")
		public String errorCode;
		public String msg;
		public ArrayList<Download> result;
	}

	/**
	 * Single-field holders for a priority string and a throttling string.
	 */
	public static class Priority {
		public String priority;
	}

	public static class Throttling {
		public String throttling;
	}

	/**
	 * Seven statuses have no case here and return 0: DONE, ALL, STARTING, CHECKING, REPAIRING,
	 * EXTRACTING and RETRY. SEEDING uses its own drawable rather than the enum's mIconRes.
	 */
	public int getIconResStatus() {
		int icon = 0;
		switch (getStatus()) { 
		case DOWNLOADING:
			icon = R.drawable.ic_downloading;
			break;
		case SEEDING:
			icon = R.drawable.ic_seeding;
			break;
		case ERROR:
			icon = R.drawable.ic_error;
			break;
		case QUEUED:
		case STOPPING:
		case STOPPED:
			icon = R.drawable.ic_pause;
			break;
		}
		return icon;
	}

	/**
	 * stopRatio 150 gives 1.5f.
	 */
	public Float getRatio() {
		return Float.valueOf(stopRatio) / 100f;
	}
	/**
	 * The cast truncates toward zero: 1.257 stores 125, and getRatio then returns 1.25.
	 */
	public void setRatio(double ratio) {
		 stopRatio = (int) (ratio * 100);
	}

	/**
	 * Shows at most two decimals, drops trailing zeros and uses the default locale's separator:
	 * 150 gives 1.5 and 125 gives 1.25.
	 */
	public String getRatioStr(){
		DecimalFormat df2dig = new DecimalFormat("#.##");
		return df2dig.format(Float.valueOf(stopRatio)/100);
	}
	/**
	 * Uploaded bytes divided by total size, formatted like getRatioStr: txBytes 300 with size 200
	 * gives 1.5.
	 */
	public String getFracUploaded(){
		DecimalFormat df2dig = new DecimalFormat("#.##");
		return df2dig.format(Float.valueOf(txBytes)/Float.valueOf(size));
	}
	/**
	 * The status is re-parsed on every call. An unrecognized or null status string yields ALL.
	 */
	public DownloadStatus getStatus() {
		return DownloadStatus.getDownloadStatus(status);
	}

	/**
	 * Starts from the status label and appends detail by case. DOWNLOADING adds time left only
	 * when eta is non-zero, SEEDING adds the getProgress percentage, for example the label
	 * followed by (100%), and ERROR adds the human-readable error.
	 */
	public String getFullStatus(Context ctx) {
		String fullStatus = ctx.getString(getStatus().getResName());
		switch (getStatus()) {
		case DOWNLOADING:
			// Add ETA
			if (eta != 0) {
				fullStatus += " - "
						+ ctx.getString(R.string.time_left,
								ConvUtils.getDurationBreakdown(ctx, TimeUnit.SECONDS.toMillis(eta)));
			}
			break;
		case SEEDING:
			fullStatus += " (" + getProgress() + "%)";
			break;
		case ERROR:
			fullStatus += " : " + ConvUtils.getHumanError(ctx, error);
			break;
		default:
			break;
		}
		return fullStatus;
	}

	/**
	 * An unknown or null ioPriority maps to NORMAL.
	 */
	public DownloadPriority getPriority() {
		return DownloadPriority.getDownloadPriority(ioPriority);
	}

	public void setPriority(DownloadPriority priority) {
		ioPriority = priority.getApiName();
	}

	/**
	 * ERROR is the only status that offers retry instead of resume or pause. showRetry is the
	 * exact complement of this method.
	 */
	public boolean showResumePause() {
		return getStatus() != DownloadStatus.ERROR;
	}
	
	public boolean showRetry() {
		return getStatus() == DownloadStatus.ERROR;
	}

	/**
	 * Resumes when the task is stopped, stopping or done (the showResume set) and pauses
	 * otherwise, so an ERROR task goes through pause. Each branch logs a UX click event labelled
	 * Pause or Resume for the given screen. The notification schedule is refreshed after either
	 * branch.
	 */
	public void startStop(Context context,FbxListener<List<Download>> onDownloadRefreshed, ScreenName screenName) {
		if ((getStatus() != DownloadStatus.STOPPED) && (getStatus() != DownloadStatus.STOPPING) && (getStatus() != DownloadStatus.DONE)) {
			FreeboxDownloadRpc.getInstance().pauseDownload(context,this,onDownloadRefreshed);
			TagManager.get(screenName).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Pause").build());
		} else {
			FreeboxDownloadRpc.getInstance().resumeDownload(context,this,onDownloadRefreshed);
			TagManager.get(screenName).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Resume").build());
		}
		NotificationDownloadsService.scheduleNotificationDownloads(context);
	}
	
	/**
	 * Unlike startStop, pause and resume send no analytics event. Both still reschedule
	 * notifications after the RPC call.
	 */
	public void pause(Context context,FbxListener<List<Download>> onDownloadRefreshed)  {
			FreeboxDownloadRpc.getInstance().pauseDownload(context,this,onDownloadRefreshed);
		NotificationDownloadsService.scheduleNotificationDownloads(context);
	}
	public void resume(Context context,FbxListener<List<Download>> onDownloadRefreshed)  {
		FreeboxDownloadRpc.getInstance().resumeDownload(context,this,onDownloadRefreshed);
		NotificationDownloadsService.scheduleNotificationDownloads(context);
	}

	/**
	 * These are the same three statuses that make startStop resume.
	 */
	public boolean showResume() {
		return ((getStatus() == DownloadStatus.STOPPED) || (getStatus() == DownloadStatus.STOPPING) || (getStatus() == DownloadStatus.DONE));
	}
	
	/**
	 * ERROR makes both showResume and showPause false, leaving showRetry as the only action.
	 */
	public boolean showPause() {
		return (!showResume() && (getStatus() != DownloadStatus.ERROR));
	}
	
	/**
	 * Three-way action label: resume for the showResume set, retry for ERROR, pause otherwise.
	 * getPauseResumeStatus below has no retry case and labels ERROR as pause.
	 */
	public String getDownloadStatus(Context context) {
		return ((getStatus() == DownloadStatus.STOPPED) || (getStatus() == DownloadStatus.STOPPING) || (getStatus() == DownloadStatus.DONE)) ? context.getString(R.string.resume) : ((getStatus() == DownloadStatus.ERROR)?context.getString(R.string.retry):context.getString(R.string.pause));
	}
	
	public String getPauseResumeStatus(Context context) {
		return ((getStatus() == DownloadStatus.STOPPED) || (getStatus() == DownloadStatus.STOPPING) || (getStatus() == DownloadStatus.DONE))?context.getString(R.string.resume):context.getString(R.string.pause);
	}

	/**
	 * Icon counterpart of getDownloadStatus with the same three branches.
	 * getPauseResumeStatusABDrawableRes keeps only play and pause.
	 */
	public int getStatusDrawableRes() {
		return (((getStatus() == DownloadStatus.STOPPED) || (getStatus() == DownloadStatus.STOPPING) || (getStatus() == DownloadStatus.DONE)) ? R.drawable.ic_dl_popup_resume: ((getStatus() == DownloadStatus.ERROR) ? R.drawable.ic_ab_retry
		: R.drawable.ic_dl_popup_pause));
	}

	public int getPauseResumeStatusABDrawableRes() {
		return ((getStatus() == DownloadStatus.STOPPED) || (getStatus() == DownloadStatus.STOPPING) || (getStatus() == DownloadStatus.DONE))?R.drawable.ic_ab_play:R.drawable.ic_ab_pause;
	};
	
	/**
	 * Only these four statuses count as active. QUEUED, REPAIRING, EXTRACTING, RETRY, ERROR and
	 * the stopped or done statuses do not.
	 */
	public boolean isActiveStatus() {
		DownloadStatus status = getStatus();
		return (status == DownloadStatus.DOWNLOADING)
				|| (status == DownloadStatus.SEEDING)
				|| (status == DownloadStatus.CHECKING)
				|| (status == DownloadStatus.STARTING);
	}
	
	
	
	/**
	 * Constructor arguments, in order: whether the status is offered as a filter, its filter icon,
	 * its localized label and its API string. ALL is also what both lookups return when nothing
	 * matches.
	 */
	public enum DownloadStatus {
		STOPPED(true,R.drawable.ic_pause, R.string.dl_status_stopped, "stopped"),
		DOWNLOADING(true,R.drawable.ic_downloading, R.string.dl_status_dl,"downloading"),
		SEEDING(true,R.drawable.ic_menu_filters_received, R.string.dl_status_seed, "seeding"),
		ERROR(true,R.drawable.ic_error, R.string.dl_status_err, "error"),
		DONE(true,R.drawable.ic_menu_filters_ended, R.string.dl_status_done, "done"),
		ALL(true,R.drawable.ic_menu_filters_all,R.string.dl_status_all,"all"),

		// Not offered as filters
		QUEUED(false,0, R.string.dl_status_queued, "queued"), 
		STARTING(false,0, R.string.dl_status_starting, "starting"), 
		STOPPING(false,0, R.string.dl_status_stopping, "stopping"), 
		CHECKING(false,0, R.string.dl_status_checking, "checking"), 
		REPAIRING(false,0, R.string.dl_status_repairing, "repairing"), 
		EXTRACTING(false,0, R.string.dl_status_extracting, "extracting"), 
		RETRY(false,0, R.string.dl_status_retry, "retry");

		private final String mApiName;
		private final int mResName;
		private final int mIconRes;
		private final boolean mIsFilterable;
		private DownloadStatus(boolean filterable, int iconRes, int resName,String apiName) {
			mIsFilterable = filterable;
			mIconRes = iconRes;
			mResName = resName;
			mApiName = apiName;
		}

		/**
		 * Keeps declaration order, so the list is STOPPED, DOWNLOADING, SEEDING, ERROR, DONE, ALL.
		 */
		public static List<DownloadStatus> getDownloadStatusFilter() {
			DownloadStatus[] values = DownloadStatus.values();
			ArrayList<DownloadStatus> list = new ArrayList<DownloadStatus>();
			for (int i = 0; i < values.length; i++) {
				if (values[i].mIsFilterable) {
					list.add(values[i]);
				}
			}
			return list;
		}
		
		public int getResName() {
			return mResName;
		}

		/**
		 * Linear scan for an exact, case-sensitive match on the API string. equals(null) is false,
		 * so a null argument also ends in ALL.
		 */
		public static DownloadStatus getDownloadStatus(String apiName) {
			DownloadStatus[] values = DownloadStatus.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].mApiName.equals(apiName)) {
					return values[i];
				}
			}
			return ALL;
		}
		
		// Looks up a status by its localized display name
		public static DownloadStatus getDownloadStatusByName(Context ctx,String name) {
			// Matching uses the current locale's strings, so a name saved under another language
			// falls back to ALL.
			DownloadStatus[] values = DownloadStatus.values();
			for (int i = 0; i < values.length; i++) {
				if (ctx.getString(values[i].mResName).equals(name)) {
					return values[i];
				}
			}
			return ALL;
		}

		public String getApiName() {
			return mApiName;
		}

		public  int getIconRes() {
			return mIconRes;
		}
	}

	/**
	 * Each priority pairs a localized label with its API string. Lookups by either one fall back
	 * to NORMAL.
	 */
	public enum DownloadPriority {
		HIGH(R.string.high, "high"), NORMAL(R.string.normal, "normal"), LOW(R.string.low, "low"), NO_DL(R.string.no_dl, "no_dl");
		private final String mApiName;
		private final int mResName;

		private DownloadPriority(int resName, String apiName) {
			mResName = resName;
			mApiName = apiName;
		}

		/**
		 * Labels come out in declaration order (HIGH, NORMAL, LOW, NO_DL), so an index into this
		 * array is also an index into values().
		 */
		public static String[] getPriorities(Context context) {
			DownloadPriority[] values = DownloadPriority.values();
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < values.length; i++) {
				list.add(context.getString(values[i].getResName()));
			}
			return list.toArray(new String[list.size()]);
		}

		/**
		 * A null or unknown API string gives NORMAL.
		 */
		public static DownloadPriority getDownloadPriority(String apiName) {
			DownloadPriority[] values = DownloadPriority.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].mApiName.equals(apiName)) {
					return values[i];
				}
			}
			return NORMAL;
		}

		/**
		 * Uses the same display-name match as the overload below but returns the API string. No
		 * match gives NORMAL's API string.
		 */
		public static String getDownloadApiPriority(Context ctx, String displayName) {
			DownloadPriority[] values = DownloadPriority.values();
			for (int i = 0; i < values.length; i++) {
				if (ctx.getString(values[i].mResName).equals(displayName)) {
					return values[i].mApiName;
				}
			}
			return NORMAL.mApiName;
		}

		public static DownloadPriority getDownloadPriority(Context ctx, String displayName) {
			DownloadPriority[] values = DownloadPriority.values();
			for (int i = 0; i < values.length; i++) {
				if (ctx.getString(values[i].mResName).equals(displayName)) {
					return values[i];
				}
			}
			return NORMAL;
		}

		public int getResName() {
			return mResName;
		}

		public String getApiName() {
			return mApiName;
		}
	}

	/**
	 * Each constant's mOrder equals its declaration index, 0 to 7. getOrderName fills its array by
	 * declaration index and getOrder maps a position back through mOrder, so the two only line up
	 * while that holds.
	 */
	public enum Order implements Comparator<Download>{
		QUEUE(0, R.string.queue){
			@Override
			public int compare(Download lhs, Download rhs) {
				// Plain subtraction of queue positions, negative when lhs comes earlier.
				return lhs.queuePos - rhs.queuePos;
			}
		},
		NAME(1, R.string.name){
			@Override
			public int compare(Download lhs, Download rhs) {
				// Compares the names returned by getClearName, case-sensitively, with
				// String.compareTo.
				return lhs.getClearName().compareTo(rhs.getClearName());
			}
		},
		SIZE(2, R.string.size){
			@SuppressLint("NewApi")
			@Override
			public int compare(Download lhs, Download rhs) {
				// Both branches give the same ordering. The boxed compareTo path avoids
				// Long.compare on versions before KitKat.
				return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)?Long.compare(lhs.size, rhs.size):((Long)lhs.size).compareTo(rhs.size);
			}
		},
		STATUS(3, R.string.status){
			@Override
			public int compare(Download lhs, Download rhs) {
				// Alphabetical on the raw API status string, not on enum order or the localized
				// label.
				return lhs.status.compareTo(rhs.status);
			}
		},
		PROGRESS(4, R.string.progress){
			@Override
			public int compare(Download lhs, Download rhs) {
				// Uses getProgress, so a seeding task sorts by its upload progress.
				return lhs.getProgress() - rhs.getProgress();
			}
		},
		DL_SPEED(5, R.string.dl_speed){
			@SuppressLint("NewApi")
			@Override
			public int compare(Download lhs, Download rhs) {
				return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)?Long.compare(lhs.rxRate, rhs.rxRate):((Long)lhs.rxRate).compareTo(rhs.rxRate);
			}
		},
		UP_SPEED(6, R.string.up_speed){
			@SuppressLint("NewApi")
			@Override
			public int compare(Download lhs, Download rhs) {
				return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)?Long.compare(lhs.txRate, rhs.txRate):((Long)lhs.txRate).compareTo(rhs.txRate);
			}
		},
		CREATED(7, R.string.create_date){
			@SuppressLint("NewApi")
			@Override
			public int compare(Download lhs, Download rhs) {
				return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)?Long.compare(lhs.createdTs, rhs.createdTs) : ((Long) lhs.createdTs).compareTo(rhs.createdTs);
			}
		};
		
		/**
		 * getOrder returns this for any position that matches no mOrder, for example -1 or 8.
		 */
		public static final Order DEFAULT = NAME;
		private final int mOrder;
		private final int mNameRes;
		
		private Order(int order,int nameRes){
			mOrder = order;
			mNameRes = nameRes;
		}
		
		/**
		 * Redeclared abstract so that every constant must supply its own compare.
		 */
		public abstract int compare(Download lhs, Download rhs);
		
		/**
		 * Index i holds the label of the i-th declared order.
		 */
		public static String[] getOrderName(Context ctx) {
			String[] orders = new String[Order.values().length];
			for (int i = 0 ; i < Order.values().length;i++) {
				orders[i] = ctx.getString(Order.values()[i].mNameRes);
			}
			return orders;
		}
		
		public static Order getOrder(int itemPosition) {
			for (int i = 0 ; i < Order.values().length;i++) {
				if (Order.values()[i].mOrder == itemPosition) {
					return Order.values()[i];
				}
			}
			return DEFAULT;
		}
		
		public Comparator<Download> ascending() {
			return this;
		}
		
		/**
		 * Wraps this comparator in Collections.reverseOrder. ascending returns the constant
		 * itself.
		 */
		public Comparator<Download> descending() {
			return Collections.reverseOrder(this);
		}
		
		public int getOrder() {
			return mOrder;
		}
		
	};

	public String toString() {
		return "[id=" + id + ", name=" + name + "(" + type + "), status="
				+ status + "]";
	}

	public static final Parcelable.Creator<Download> CREATOR = new Creator<Download>() {

		@Override
		public Download createFromParcel(Parcel source) {
			return new Download(source);
		}

		@Override
		public Download[] newArray(int size) {
			return new Download[size];
		}
	};
	

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field
	 * requires changing both, or every later value is read from the wrong slot.
	 */
	protected Download(Parcel in) {
		this.id = in.readInt();
		this.type = in.readString();
		this.name = in.readString();
		this.status = in.readString();
		this.size = in.readLong();
		this.queuePos = in.readInt();
		this.ioPriority = in.readString();
		this.txBytes = in.readLong();
		this.rxBytes = in.readLong();
		this.txRate = in.readLong();
		this.rxRate = in.readLong();
		this.txPct = in.readInt();
		this.rxPct =  in.readInt();
		this.error =  in.readString();
		this.createdTs =  in.readLong();
		this.eta =  in.readLong();
		this.downloadDir =  in.readString();
		this.stopRatio =  in.readInt();
		this.archivePassword =  in.readString();
	}

	/**
	 * No file descriptors are written into the parcel, hence 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.type);
		dest.writeString(this.name);
		dest.writeString(this.status);
		dest.writeLong(this.size);
		dest.writeInt(this.queuePos);
		dest.writeString(this.ioPriority);
		dest.writeLong(this.txBytes);
		dest.writeLong(this.rxBytes);
		dest.writeLong(this.txRate);
		dest.writeLong(this.rxRate);
		dest.writeInt(this.txPct);
		dest.writeInt(this.rxPct);
		dest.writeString(this.error);
		dest.writeLong(this.createdTs);
		dest.writeLong(this.eta);
		dest.writeString(this.downloadDir);
		dest.writeInt(this.stopRatio);
		dest.writeString(this.archivePassword);
	}

	public String getClearName() {
		return KaliciClearName.get(name);
	}
}
