/*
 * Connection state and traffic counters for the box, filled by Gson and carried between Android
 * components as a Parcelable. writeToParcel writes five strings and then ten longs, and the Parcel
 * constructor reads them back in the same order, so the two lists must stay aligned. The raw link
 * type stays private, and callers read it through getType, which turns the protocol names into
 * display labels.
 */
package fr.lorvazo.kalici.models.freebox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ConnectionStatus implements Parcelable {

    public String state;
    private String type; //rfc2684, ethernet
    public String media;
    public String ipv4;
    public String ipv6;


    @SerializedName("rate_up")
    public long rateUp;
    @SerializedName("rate_down")
    public long rateDown;
    @SerializedName("rate_up_priv")
    public long rateUpPriv;
    @SerializedName("rate_down_priv")
    public long rateDownPriv;
    @SerializedName("bandwidth_up")
    public long bandwidthUp;
    @SerializedName("bandwidth_down")
    public long bandwidthDown;
    @SerializedName("bytes_up")
    public long bytesUp;
    @SerializedName("bytes_down")
    public long bytesDown;
    @SerializedName("bytes_up_priv")
    public long bytesUpPriv;
    @SerializedName("bytes_down_priv")
    public long bytesDownPriv;

    /**
     * Maps "rfc2684" to "xDSL" and "ethernet" to "FTTH"; any other value is returned unchanged. It
     * calls equals on type, so a null type throws a NullPointerException.
     */
    public String getType() {
        if(type.equals("rfc2684")){
            return "xDSL";
        } else if(type.equals("ethernet")){
            return "FTTH";
        }
        return type;
    }

    public static final Creator<ConnectionStatus> CREATOR = new Creator<ConnectionStatus>() {
        @Override
        public ConnectionStatus createFromParcel(Parcel in) {
            return new ConnectionStatus(in);
        }

        @Override
        public ConnectionStatus[] newArray(int size) {
            return new ConnectionStatus[size];
        }
    };

    /**
     * Must mirror writeToParcel exactly: a missing or reordered read shifts every value read after
     * it.
     */
    protected ConnectionStatus(Parcel in) {
        state = in.readString();
        type = in.readString();
        media = in.readString();
        ipv4 = in.readString();
        ipv6 = in.readString();
        rateUp = in.readLong();
        rateDown = in.readLong();
        rateUpPriv = in.readLong();
        rateDownPriv = in.readLong();
        bandwidthUp = in.readLong();
        bandwidthDown = in.readLong();
        bytesUp = in.readLong();
        bytesDown = in.readLong();
        bytesUpPriv = in.readLong();
        bytesDownPriv = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state);
        dest.writeString(type);
        dest.writeString(media);
        dest.writeString(ipv4);
        dest.writeString(ipv6);
        dest.writeLong(rateUp);
        dest.writeLong(rateDown);
        dest.writeLong(rateUpPriv);
        dest.writeLong(rateDownPriv);
        dest.writeLong(bandwidthUp);
        dest.writeLong(bandwidthDown);
        dest.writeLong(bytesUp);
        dest.writeLong(bytesDown);
        dest.writeLong(bytesUpPriv);
        dest.writeLong(bytesDownPriv);
    }
}
