package fr.lorvazo.kalici.ui;

import android.app.Activity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import phone.Phone;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I3ShotTmp {

    @Test
    public void shots() throws Exception {
        Activity main = Await.launched();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("NEXT " + next);
        Activity login = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        Phone.settle(1500);
        shot(login, "/tmp/i3-login.png");
        login.findViewById(R.id.action_add_box).performClick();
        Phone.settle(300);
        shot(login, "/tmp/i3-login-assoc.png");
        Await.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent m = shadowOf(login).getNextStartedActivity();
        System.out.println("NEXT2 " + m + " finishing=" + login.isFinishing());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, m).setup().get();
        Phone.settle(600);
        shot(a, "/tmp/i3-main-early.png");
        Phone.settle(2500);
        shot(a, "/tmp/i3-main.png");
        print(a.getWindow().getDecorView(), "");
        cur = a;
        android.widget.ListView dl = (android.widget.ListView) a.findViewById(R.id.content_frame).findViewById(android.R.id.list);
        if (dl == null) { dl = find(a.findViewById(R.id.content_frame)); }
        System.out.println("DL count " + (dl == null ? -1 : dl.getAdapter().getCount()));
        if (dl != null) for (int i = 0; i < dl.getAdapter().getCount(); i++) System.out.println("  item " + dl.getAdapter().getItem(i));
        android.widget.ExpandableListView nav = (android.widget.ExpandableListView) a.findViewById(R.id.nav_drawer);
        for (int i = 1; i < 6; i++) {
            a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            adv(1000);
            if (i == 1) shot(a, "/tmp/i3-drawer.png");
            System.out.println("drawer open " + a.isDrawerOpen() + " childcount " + nav.getChildCount());
            shadowOf(nav).performItemClick(i);
            adv(1000);
            Phone.settle(1500);
            adv(500);
            System.out.println("=== section " + i + " title " + a.getActionBar().getTitle() + " mode " + a.getActionBar().getNavigationMode() + " open " + a.isDrawerOpen());
            shot(a, "/tmp/i3-sec" + i + ".png");
        }
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        adv(1000);
        nav.getAdapter();
        shadowOf(nav).performItemClick(0);
        adv(1000); Phone.settle(1500); adv(500);
        System.out.println("=== section 0 title " + a.getActionBar().getTitle() + " mode " + a.getActionBar().getNavigationMode());
        shot(a, "/tmp/i3-sec0.png");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent s = shadowOf(a).getNextStartedActivity();
        Activity set = Robolectric.buildActivity(Class.forName(s.getComponent().getClassName()).asSubclass(Activity.class), s).setup().get();
        Phone.settle(1000);
        shot(set, "/tmp/i3-settings.png");
    }

    static android.widget.ListView find(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { android.widget.ListView l = find(((ViewGroup) v).getChildAt(i)); if (l != null) return l; }
        return null;
    }

    static Activity cur;
    static void adv(long ms) {
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < ms / 16; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); cur.getWindow().getDecorView().draw(new Canvas(b)); }
    }

    static void print(View v, String ind) {
        if (!v.isShown()) return;
        if (v instanceof TextView) System.out.println(ind + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "'");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    static void shot(Activity a, String f) throws Exception {
        View view = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(f))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
