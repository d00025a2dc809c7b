package fr.lorvazo.kalici.ui.views;

/**
 * Called when an item of a Popup is tapped.
 */
public interface OnPopupItemClickListener {
    /**
     * @param position the position given to Popup.show()
     * @param item the tapped item
     */
    void onItemClick(int position, PopupItem item);
}
