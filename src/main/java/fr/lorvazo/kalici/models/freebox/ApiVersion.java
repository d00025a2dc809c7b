/*
 * Gson models for the box's version discovery reply, plus types for a login challenge and for a
 * session request and its reply.
 */
package fr.lorvazo.kalici.models.freebox;

import com.google.gson.annotations.SerializedName;

public class ApiVersion {

    @SerializedName("device_name")
    public String deviceName;

    @SerializedName("api_version")
    public String apiVersion;

    @SerializedName("api_base_url")
    public String apiBaseUrl;

    @SerializedName("device_type")
    public String deviceType;

    public String uid;

    /**
     * Non-static, so creating one in Java code needs an enclosing ApiVersion instance; loggedIn is
     * kept as a string, not a boolean.
     */
    public class Challenge {
        public String challenge;
        @SerializedName("logged_in")
        public String loggedIn;
        @SerializedName("password_salt")
        public String passwordSalt;
    }

    /**
     * Static, unlike Challenge, so it can be built on its own; its fields go out as password and
     * app_id.
     */
    public static class SessionReq{
        public String password;
        @SerializedName("app_id")
        public String appId;
    }

    public static class SessionResp{
        @SerializedName("session_token")
        public String sessionToken;
        public String challenge;
    }
}
