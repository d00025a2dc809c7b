/*
 * Request body sent to a receiver and serialized by Gson; action and media type are kept as
 * lowercase strings and exposed through enum getters and setters.
 */
package fr.lorvazo.kalici.models.freebox;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class AirMediaReceiverRequest {

    public enum MediaType {
        PHOTO,
        VIDEO
    }

    public enum Action {
        START,
        STOP
    }

    private String action;

    public String media;

    @SerializedName("media_type")
    private String mediaType;

    public int position;

    public String password;

    public Action getAction() {
        // Maps the stored lowercase text back to the enum, e.g. "start" becomes START; throws if
        // action is null or matches no constant.
        return Action.valueOf(action.toUpperCase(Locale.ROOT));
    }

    public void setAction(Action action) {
        // Stores the lowercase name, e.g. STOP becomes "stop", which is the text Gson writes out.
        this.action = action.name().toLowerCase();
    }

    public MediaType getMediaType() {
        return MediaType.valueOf(mediaType.toUpperCase(Locale.ROOT));
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType.name().toLowerCase();
    }
}
