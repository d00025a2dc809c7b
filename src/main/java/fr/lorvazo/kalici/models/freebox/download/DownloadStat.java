/*
 * Holds the global download counters and current rates. Gson fills each field from the snake_case
 * key in its SerializedName, and the nested ThrottlingRate holds the separate rx and tx rates
 * under throttling_rate.
 */
package fr.lorvazo.kalici.models.freebox.download;

import com.google.gson.annotations.SerializedName;

/**
 * Stores informations about the global download stats.
 */
public class DownloadStat {

    @SerializedName("nb_rss_items_unread")
    public int nbRssItemsUnread;
    @SerializedName("nb_tasks_downloading")
    public int nbTasksDownloading;
    @SerializedName("rx_rate")
    public long rxRate;
    @SerializedName("tx_rate")
    public long txRate;
    @SerializedName("throttling_rate")
    public ThrottlingRate throttlingRate;

    public static class ThrottlingRate {
        @SerializedName("rx_rate")
        public long rxRate;
        @SerializedName("tx_rate")
        public long txRate;
    }

}
