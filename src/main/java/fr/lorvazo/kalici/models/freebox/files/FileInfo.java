/*
 * Holds one file-system entry as returned by the API and carries it between Android components as
 * a Parcelable. The nested classes model the list response and the bodies of move, archive, rename
 * and mkdir requests. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order, so a new field has to be added to both at the same position.
 */
package fr.lorvazo.kalici.models.freebox.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Stores informations about a particular file entry.
 */
public class FileInfo implements Parcelable {

    public String path;
    public String name;
    @SerializedName("mimetype")
    public String mimeType;
    public String type;
    public long size;

    public long modification;
    public int order;

    public boolean link;
    public String target;
    public boolean hidden;

    @SerializedName("foldercount")
    public int folderCount;
    @SerializedName("filecount")
    public int fileCount;

    public static class FileInfoContainer {
        public ArrayList<FileInfo> result;
        public boolean success;
        public String msg;
    }

    public static class FileMove {
        public ArrayList<String> files;
        public String dst;
        public String mode;
    }

    public static class FileArchive {
        public ArrayList<String> files;
        public String dst;
    }

    public static class FileRename {
        public String src;
        public String dst;
    }

    public static class FileMkdir {
        public String parent;
        public String dirname;
    }

    
    /**
     * Returns path unchanged, with no URL built around it.
     */
    public String getMediaUrl() {
        return path; 
    }

    /**
     * Matches a substring of the MIME type, so "video/mp4" gives true. A null mimeType gives false
     * instead of throwing.
     */
    public boolean isVideo() {
        return mimeType != null && mimeType.contains("video");
    }

    /**
     * Same rule as isVideo with "image", so "image/png" gives true.
     */
    public boolean isImage() {
        return mimeType != null && mimeType.contains("image");
    }

    /**
     * Android rebuilds FileInfo instances from a Parcel through this static CREATOR; newArray only
     * allocates an array of nulls.
     */
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    protected FileInfo(Parcel in) {
        path = in.readString();
        name = in.readString();
        mimeType = in.readString();
        type = in.readString();
        size = in.readLong();
        modification = in.readLong();
        order = in.readInt();
        // Booleans travel as one byte, written as 1 or 0 by writeToParcel; any non-zero byte reads
        // back as true.
        link = in.readByte() != 0;
        target = in.readString();
        hidden = in.readByte() != 0;
        folderCount = in.readInt();
        fileCount = in.readInt();
    }

    /**
     * Leaves every field at its default: null strings, zero numbers and false flags.
     */
    public FileInfo() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeString(type);
        dest.writeLong(size);
        dest.writeLong(modification);
        dest.writeInt(order);
        dest.writeByte((byte) (link ? 0x01 : 0x00));
        dest.writeString(target);
        dest.writeByte((byte) (hidden ? 0x01 : 0x00));
        dest.writeInt(folderCount);
        dest.writeInt(fileCount);
    }
}
