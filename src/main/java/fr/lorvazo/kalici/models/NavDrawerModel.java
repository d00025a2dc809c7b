/*
 * One navigation drawer entry; each constructor fills exactly one of name, download feed or disk
 * partition, leaving the others null.
 */
package fr.lorvazo.kalici.models;

import fr.lorvazo.kalici.models.freebox.DiskPartition;
import fr.lorvazo.kalici.models.freebox.download.DownloadFeed;

public class NavDrawerModel {

    public String name;
    public DownloadFeed dlFeed;
    public DiskPartition diskPartition;

    public NavDrawerModel(String name) {
        this.name = name;
    }

    public NavDrawerModel(DiskPartition partition) {
        diskPartition = partition;
    }

    public NavDrawerModel(DownloadFeed dlFeed) {
        this.dlFeed = dlFeed;
    }
}
