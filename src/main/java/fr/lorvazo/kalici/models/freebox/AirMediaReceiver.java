/*
 * Gson-mapped description of a media receiver: its name, whether it needs a password, and which
 * media kinds it accepts.
 */
package fr.lorvazo.kalici.models.freebox;

import com.google.gson.annotations.SerializedName;

public class AirMediaReceiver {

    public String name;
    @SerializedName("password_protected")
    public boolean isPasswordProtected;
    public Capabilities capabilities;

    @Override
    public String toString() {
        // Shows only the receiver name, for example in a list.
        return name;
    }

    public class Capabilities{
        public boolean audio;
        public boolean photo;
        public boolean screen;
        public boolean video;
    }
}
