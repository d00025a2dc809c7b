package fr.lorvazo.kalici.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Short hint shown just below a view, like the label of a long-pressed icon button.
 */
public class AnchoredToast {

    private AnchoredToast() { }

    public static void showToast(Context ctx, int resId, int duration, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Toast offsets count from the app's visible frame, which starts under the status bar.
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);

        Toast toast = Toast.makeText(ctx, resId, duration);
        toast.setGravity(Gravity.TOP | Gravity.START, location[0] - frame.left,
                location[1] - frame.top + anchor.getHeight());
        toast.show();
    }
}
