/*
 * RPC method names; toString returns the hyphenated name, so string concatenation yields it, e.g.
 * TORRENT_START_NOW gives "torrent-start-now".
 */
package fr.lorvazo.kalici.comm;

public enum RpcMethods {
    TORRENT_START ("torrent-start"),
    TORRENT_START_NOW ("torrent-start-now"),
    TORRENT_STOP ("torrent-stop"),
    TORRENT_VERIFY ("torrent-verify"),
    TORRENT_REANNOUNCE ("torrent-reannounce"),
    TORRENT_SET ("torrent-set"),
    TORRENT_GET ("torrent-get"),
    TORRENT_REMOVE ("torrent-remove"),
    TORRENT_ADD ("torrent-add"),
    SESSION_SET ("session-set"),
    SESSION_GET ("session-get"),
    TORRENT_SET_LOCATION ("torrent-set-location"),
    SESSION_STATS ("session-stats");

    private final String methodName;

    RpcMethods(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Overrides the default, which would return the Java constant name such as TORRENT_GET.
     */
    public String toString() {
        return methodName;
    }
}
