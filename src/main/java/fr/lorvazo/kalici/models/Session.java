/*
 * Gson model of session settings wrapped in an arguments object. SerializedName maps each
 * hyphenated JSON key to a camelCase field, while untagged fields bind by their Java name. A key
 * missing from the JSON leaves its field at 0, false or null.
 */
package fr.lorvazo.kalici.models;

import com.google.gson.annotations.SerializedName;

public class Session {

    public Arguments arguments;

    /**
     * Populated from the arguments JSON object; each field is public and written directly by Gson
     * through reflection.
     */
    public class Arguments
    {
        /**
         * Int fields fail Gson parsing if the JSON holds a fractional number such as 1.5, unlike
         * the double seedRatioLimit below.
         */
        @SerializedName("alt-speed-down")
        public int altSpeedDown;

        @SerializedName("alt-speed-enabled")
        public boolean altSpeedEnabled;

        @SerializedName("alt-speed-time-begin")
        public int altSpeedTimeBegin;

        @SerializedName("alt-speed-time-day")
        public int altSpeedTimeDay;

        @SerializedName("alt-speed-time-enabled")
        public boolean altSpeedTimeEnabled;

        @SerializedName("alt-speed-time-end")
        public int altSpeedTimeEnd;

        @SerializedName("alt-speed-up")
        public int altSpeedUp;

        @SerializedName("blocklist-enabled")
        public boolean blocklistEnabled;

        @SerializedName("blocklist-size")
        public int blocklistSize;

        /**
         * Reference-typed fields like this one stay null when their key is absent, so
         * dereferencing them unchecked can throw.
         */
        @SerializedName("blocklist-url")
        public String blocklistUrl;

        @SerializedName("cache-size-mb")
        public int cacheSizeMb;

        @SerializedName("config-dir")
        public String configDir;

        @SerializedName("dht-enabled")
        public boolean dhtEnabled;

        @SerializedName("download-dir")
        public String downloadDir;

        @SerializedName("download-queue-enabled")
        public boolean downloadQueueEnabled;

        @SerializedName("download-queue-size")
        public int downloadQueueSize;

        /**
         * No annotation needed: with Gson's default naming the JSON key is the field name,
         * encryption.
         */
        public String encryption;

        @SerializedName("idle-seeding-limit")
        public int idleSeedingLimit;

        @SerializedName("idle-seeding-limit-enabled")
        public boolean idleSeedingLimitEnabled;

        @SerializedName("incomplete-dir")
        public String incompleteDir;

        @SerializedName("incomplete-dir-enabled")
        public boolean incompleteDirEnabled;

        @SerializedName("lpd-enabled")
        public boolean lpdEnabled;

        @SerializedName("peer-limit-global")
        public int peerLimitGlobal;

        @SerializedName("peer-limit-per-torrent")
        public int peerLimitPerTorrent;

        @SerializedName("peer-port")
        public int peerPort;

        @SerializedName("peer-port-random-on-start")
        public boolean peerPortRandomOnStart;

        @SerializedName("pex-enabled")
        public boolean pexEnabled;

        @SerializedName("port-forwarding-enabled")
        public boolean portForwardingEnabled;

        @SerializedName("queue-stalled-enabled")
        public boolean queueStalledEnabled;

        @SerializedName("queue-stalled-minutes")
        public int queueStalledMinutes;

        @SerializedName("rename-partial-files")
        public boolean renamePartialFiles;

        @SerializedName("rpc-version")
        public int rpcVersion;

        @SerializedName("rpc-version-minimum")
        public int rpcVersionMinimum;

        @SerializedName("script-torrent-done-enabled")
        public boolean scriptTorrentDoneEnabled;

        @SerializedName("script-torrent-done-filename")
        public String scriptTorrentDoneFilename;

        @SerializedName("seed-queue-enabled")
        public boolean seedQueueEnabled;

        @SerializedName("seed-queue-size")
        public int seedQueueSize;

        /**
         * Untagged, so the JSON key must be exactly seedRatioLimit in camelCase, not hyphenated
         * like its neighbours; the double keeps ratios such as 1.5.
         */
        public double seedRatioLimit;

        /**
         * Likewise bound to the camelCase key seedRatioLimited; absent means false.
         */
        public boolean seedRatioLimited;

        @SerializedName("speed-limit-down")
        public int speedLimitDown;

        @SerializedName("speed-limit-down-enabled")
        public boolean speedLimitDownEnabled;

        @SerializedName("speed-limit-up")
        public int speedLimitUp;

        @SerializedName("speed-limit-up-enabled")
        public boolean speedLimitUpEnabled;

        @SerializedName("start-added-torrents")
        public boolean startAddedTorrents;

        @SerializedName("trash-original-torrent-files")
        public boolean trashOriginalTorrentFiles;
        /**
         * Bound to the key version, as with encryption.
         */
        public String version;

        @SerializedName("utp-enabled")
        public boolean utpEnabled;
    }
}
