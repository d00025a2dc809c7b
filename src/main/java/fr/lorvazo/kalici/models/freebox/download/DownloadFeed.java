/*
 * Holds one subscribed feed's fields and lets the object travel between Android components as a
 * Parcelable. The parcel constructor and writeToParcel list the fields in the same order, which
 * differs from the declaration order. The boolean auto_download is carried as a byte of 1 or 0.
 * AddDownloadFeed carries only a URL, and Order supplies a title comparator in either direction.
 */
package fr.lorvazo.kalici.models.freebox.download;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;

public class DownloadFeed implements Parcelable {

	public int id;
	public String status;
	public String url;
	public String title;
	public String desc;
	public long pub_ts;
	public long fetch_ts;
	public String error;
	public int nb_read;
	public int nb_unread;
	public String image_url;
	public boolean auto_download;

	public static class AddDownloadFeed {
		public AddDownloadFeed(String url) {
			this.url = url;
		}

		public String url;
	}

	/**
	 * Read order is id, status, url, title, desc, image_url, the two counts, auto_download,
	 * fetch_ts, pub_ts, error. It must stay in step with writeToParcel.
	 */
	protected DownloadFeed(Parcel in) {
		this.id = in.readInt();
		this.status = in.readString();
		this.url = in.readString();
		this.title = in.readString();
		this.desc = in.readString();
		this.image_url = in.readString();
		this.nb_read = in.readInt();
		this.nb_unread = in.readInt();
		// Any non-zero byte reads back as true.
		this.auto_download = in.readByte() != 0;
		this.fetch_ts = in.readLong();
		this.pub_ts = in.readLong();
		this.error = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.status);
		dest.writeString(this.url);
		dest.writeString(this.title);
		dest.writeString(this.desc);
		dest.writeString(this.image_url);
		dest.writeInt(this.nb_read);
		dest.writeInt(this.nb_unread);
		dest.writeByte((byte) (this.auto_download ? 1 : 0));
		dest.writeLong(this.fetch_ts);
		dest.writeLong(this.pub_ts);
		dest.writeString(this.error);
	}

	public static final Creator<DownloadFeed> CREATOR = new Creator<DownloadFeed>() {
		public DownloadFeed createFromParcel(Parcel source) {
			return new DownloadFeed(source);
		}

		public DownloadFeed[] newArray(int size) {
			return new DownloadFeed[size];
		}
	};

	public enum Order implements Comparator<DownloadFeed> {
		TITLE {
			@Override
			public int compare(DownloadFeed lhs, DownloadFeed rhs) {
				// Case-sensitive title comparison. A null lhs title throws NullPointerException.
				return lhs.title.compareTo(rhs.title);
			}
		};

		public Comparator<DownloadFeed> ascending() {
			return this;
		}

		/**
		 * Reverses the title order, so Z sorts before A.
		 */
		public Comparator<DownloadFeed> descending() {
			return Collections.reverseOrder(this);
		}

		public abstract int compare(DownloadFeed lhs, DownloadFeed rhs);
	}

}
