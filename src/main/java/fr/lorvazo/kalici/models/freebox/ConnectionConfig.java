/*
 * Box connection settings read from JSON by Gson and passed between Android components as a
 * Parcelable. Parcel has no field names, so writeToParcel and the Parcel constructor must handle
 * the fields in exactly the same order and widths: nine booleans as single bytes, the port as an
 * int and the IP as a string. Adding a field means adding it at the same position in both.
 */
package fr.lorvazo.kalici.models.freebox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ConnectionConfig implements Parcelable{

    public boolean ping;
    @SerializedName("is_secure_pass")
    public boolean isSecurePass;

    @SerializedName("remote_access")
    public boolean remoteAccess;
    @SerializedName("remote_access_port")
    public int remoteaccessPort;
    @SerializedName("remote_access_ip")
    public String remoteAccessIp;
    @SerializedName("api_remote_access")
    public boolean apiRemoteAccess;

    public boolean wol;
    public boolean adblock;
    @SerializedName("adblock_not_set")
    public boolean adblockNotSet;
    @SerializedName("allow_token_request")
    public boolean allowTokenRequest;


    public static final Creator<ConnectionConfig> CREATOR = new Creator<ConnectionConfig>() {
        @Override
        public ConnectionConfig createFromParcel(Parcel in) {
            return new ConnectionConfig(in);
        }

        @Override
        public ConnectionConfig[] newArray(int size) {
            return new ConnectionConfig[size];
        }
    };

    /**
     * Reads back in writeToParcel's order; each boolean byte is true when it is non-zero.
     */
    protected ConnectionConfig(Parcel in) {
        ping = in.readByte() != 0;
        isSecurePass = in.readByte() != 0;
        remoteAccess = in.readByte() != 0;
        remoteaccessPort = in.readInt();
        remoteAccessIp = in.readString();
        apiRemoteAccess = in.readByte() != 0;
        wol = in.readByte() != 0;
        adblock = in.readByte() != 0;
        adblockNotSet = in.readByte() != 0;
        allowTokenRequest = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (ping ? 1 : 0));
        dest.writeByte((byte) (isSecurePass ? 1 : 0));
        dest.writeByte((byte) (remoteAccess ? 1 : 0));
        dest.writeInt(remoteaccessPort);
        // writeString accepts null, so a missing remote IP comes back as null after the round
        // trip.
        dest.writeString(remoteAccessIp);
        dest.writeByte((byte) (apiRemoteAccess ? 1 : 0));
        dest.writeByte((byte) (wol ? 1 : 0));
        dest.writeByte((byte) (adblock ? 1 : 0));
        dest.writeByte((byte) (adblockNotSet ? 1 : 0));
        dest.writeByte((byte) (allowTokenRequest ? 1 : 0));
    }
}
