package fr.lorvazo.kalici.ui.views;

/**
 * One entry of a Popup: an id for the caller, a title and an optional icon (0 for none).
 */
public class PopupItem {
    private final int mItemId;
    private final String mTitle;
    private int mIconRes;

    public PopupItem(int itemId, String title) {
        mItemId = itemId;
        mTitle = title;
    }

    public int getItemId() {
        return mItemId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }

    public void setIconRes(int iconRes) {
        mIconRes = iconRes;
    }
}
