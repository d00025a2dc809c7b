/*
 * Session statistics counters, using long fields that hold values past int range.
 */
package fr.lorvazo.kalici.models;

public class SessionStats {

    public long activeTorrentCount;
    public long downloadSpeed;
    public long pausedTorrentCount;
    public long torrentCount;
    public long uploadSpeed;

}
