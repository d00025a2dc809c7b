/*
 * Holds a share link returned by the API, plus CreateShareLink, the request body for a new link to
 * a path with an expiry date.
 */
package fr.lorvazo.kalici.models.freebox.files;

import java.util.Calendar;

/**
 * Stores informations about a sharelink
 */
public class ShareLink {

    public String path;
    public String token;
    public String fullurl;
    public long expire;
    public String name;

    public static class CreateShareLink {

        public String path;
        public boolean internal;
        public Calendar expiredate;

        public CreateShareLink(String path, Calendar expiredate) {
            this.path = path;
            this.expiredate = expiredate;
            // Every request built through this constructor has internal set to true.
            internal = true;
        }
    }

}
