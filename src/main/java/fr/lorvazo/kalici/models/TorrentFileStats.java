/*
 * Per-file torrent progress and priority, parcelable for passing between Android components.
 */
package fr.lorvazo.kalici.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.lorvazo.kalici.R;

public class TorrentFileStats implements Parcelable {

    public double bytesCompleted;
    public boolean wanted;
    public int priority;

    /**
     * Maps priority to a string resource: -1 low, 1 high, 0 or any other value normal, so priority
     * 2 shows as normal.
     */
    public int getPriorityRes() {
        int res;
        switch (priority) {
            case -1:
                res = R.string.low;
                break;
            case 1:
                res = R.string.high;
                break;
            case 0:
            default:
                res = R.string.normal;
                break;
        }

        return res;
    }

    /**
     * Reads in exactly the order writeToParcel writes: double, byte, int; changing one side alone
     * corrupts the later fields.
     */
    protected TorrentFileStats(Parcel in) {
        bytesCompleted = in.readDouble();
        // The boolean travels as a byte, 1 for true and 0 for false.
        wanted = in.readByte() != 0;
        priority = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(bytesCompleted);
        dest.writeByte((byte) (wanted ? 1 : 0));
        dest.writeInt(priority);
    }

    /**
     * Static CREATOR field Android uses to rebuild instances from a Parcel.
     */
    public static final Creator<TorrentFileStats> CREATOR = new Creator<TorrentFileStats>() {
        @Override
        public TorrentFileStats createFromParcel(Parcel in) {
            return new TorrentFileStats(in);
        }

        @Override
        public TorrentFileStats[] newArray(int size) {
            return new TorrentFileStats[size];
        }
    };
}
