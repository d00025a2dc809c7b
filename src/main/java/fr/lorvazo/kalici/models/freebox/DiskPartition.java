/*
 * One storage partition on the box: its identity, mount path, sizes in bytes and last file check
 * result, mapped from JSON by Gson and passed between components as a Parcelable. The Parcel
 * constructor reads an int, three strings, three longs and a string in the order writeToParcel
 * writes them.
 */
package fr.lorvazo.kalici.models.freebox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DiskPartition implements Parcelable {

    public int id;
    public String state;
    public String label;
    public String path;
    @SerializedName("total_bytes")
    public long totalBytes;

    @SerializedName("used_bytes")
    public long usedBytes;

    @SerializedName("free_bytes")
    public long freeBytes;

    @SerializedName("fsck_result")
    public String fsckResult;



    public static final Creator<DiskPartition> CREATOR = new Creator<DiskPartition>() {
        @Override
        public DiskPartition createFromParcel(Parcel in) {
            return new DiskPartition(in);
        }

        @Override
        public DiskPartition[] newArray(int size) {
            return new DiskPartition[size];
        }
    };

    /**
     * Order matches writeToParcel; sizes are longs because byte counts can pass the int limit of
     * 2,147,483,647, about 2.1 GB.
     */
    protected DiskPartition(Parcel in) {
        id = in.readInt();
        state = in.readString();
        label = in.readString();
        path = in.readString();
        totalBytes = in.readLong();
        usedBytes = in.readLong();
        freeBytes = in.readLong();
        fsckResult = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any new field must be written here and read in the constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(state);
        dest.writeString(label);
        dest.writeString(path);
        dest.writeLong(totalBytes);
        dest.writeLong(usedBytes);
        dest.writeLong(freeBytes);
        dest.writeString(fsckResult);
    }
}
