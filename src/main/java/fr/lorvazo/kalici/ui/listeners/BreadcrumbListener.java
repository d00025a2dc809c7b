/*
 * Declares the calls the browser fragments make on their host: breadcrumb and folder navigation,
 * partition choice, the current folder name, a selection read and replaced through a getter and
 * setter, and two showBottomBlock() overloads, one taking a BrowserMode.
 */
package fr.lorvazo.kalici.ui.listeners;

import fr.lorvazo.kalici.models.freebox.DiskPartition;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.ui.activities.BrowserFragment;

import java.util.List;

/**
 * Implemented by the activity hosting the disk and file browser fragments.
 */
public interface BreadcrumbListener {

    void updateBreadcrumb(String currentPath);

    void openFolder(FileInfo fileInfo);

    void onDiskPartitionSelected(DiskPartition diskPart);

    String getCurrentDirName();

    List<FileInfo> getSelectedItems();

    void setSelectedItems(List<FileInfo> items);

    void showBottomBlock(BrowserFragment.BrowserMode mode);

    void showBottomBlock();
}
