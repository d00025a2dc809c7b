/*
 * Follows the app's launch path the way a user would. It resolves the package's launcher intent,
 * builds that activity, and then follows each activity the latest one starts until one starts
 * nothing more. After every launch it lets background work settle. Finally it walks the last
 * window's view tree, printing visible text, and draws that window into a PNG file.
 */
package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: the launcher activity from the manifest, on the phone of {@link Phone}
 * with the Freebox stand-in. Prints what the screen shows and saves a screenshot to target/start.png.
 * Run by README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        Intent next;
        // The loop stops as soon as the newest activity has queued no further start, so the
        // activity that is left is the screen the user would end up on.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(next);
        }
        System.out.println("Activity: " + activity.getClass().getName());
        // The action bar title is preferred when there is a bar, since that is the title shown on
        // screen.
        System.out.println("Title: " + (activity.getActionBar() != null
                ? activity.getActionBar().getTitle() : activity.getTitle()));
        System.out.println("Texts:");
        printTexts(activity.getWindow().getDecorView());
        File png = new File("target/start.png");
        save(activity.getWindow().getDecorView(), png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component. An intent without one gives a null component
        // here and fails before launching.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible. settle then gives
        // network replies and posted callbacks two seconds to land before the next step.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Phone.settle(2000);
        return activity;
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is hidden, so a whole hidden subtree is
        // skipped. The walk goes depth first, in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, File png) throws IOException {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw. The native graphics mode set on the class is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
