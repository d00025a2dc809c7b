package fr.lorvazo.kalici.models.freebox;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the authorization request, with the results of that request and of its tracking.
 */
public class Authorize {

    @SerializedName("app_id")
    public String appId;

    @SerializedName("app_name")
    public String appName;

    @SerializedName("app_version")
    public String appVersion;

    @SerializedName("device_name")
    public String deviceName;

    public static class AuthorizeResp {
        @SerializedName("app_token")
        public String appToken;
        @SerializedName("track_id")
        public String trackId;
    }

    public static class AuthorizeProgress {
        public String status;
        public String challenge;
    }
}
