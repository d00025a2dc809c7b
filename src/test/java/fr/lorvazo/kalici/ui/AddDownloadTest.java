package fr.lorvazo.kalici.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import fr.lorvazo.kalici.Await;
import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.services.AddDownloadService;
import fr.lorvazo.kalici.ui.activities.download.AddDownloadActivity;
import phone.Phone;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDownloadTest {

    @Test
    public void explore() throws Exception {
        Await.associated();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Cosmos.Laundromat.2015"));
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        System.out.println("resolved " + (ri == null ? null : ri.activityInfo.name));
        AddDownloadActivity a = Robolectric.buildActivity(AddDownloadActivity.class, view).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        System.out.println("perm req " + req);
        if (req != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Spinner s = a.findViewById(R.id.download_location);
        Await.until(() -> s.getAdapter() != null && s.getAdapter().getCount() == 2);
        Phone.settle(300);
        System.out.println("name " + ((TextView) a.findViewById(R.id.download_name)).getText() + " items " + s.getAdapter().getItem(0) + "," + s.getAdapter().getItem(1) + " sel " + s.getSelectedItem());
        s.setSelection(1);
        Phone.settle(300);
        ShadowActivity.IntentForResult browse = shadowOf(a).getNextStartedActivityForResult();
        System.out.println("browse " + (browse == null ? null : browse.intent + " code " + browse.requestCode));
        fr.lorvazo.kalici.ui.activities.MainActivity m = Robolectric.buildActivity(fr.lorvazo.kalici.ui.activities.MainActivity.class, browse.intent).setup().get();
        Phone.settle(500);
        android.widget.ListView parts = ((android.support.v4.app.ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        Await.until(() -> { shadowOf(parts).populateItems(); return parts.getChildCount() > 0; });
        shadowOf(parts).performItemClick(0);
        Phone.settle(1000);
        android.widget.ListView files = ((android.support.v4.app.ListFragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        shadowOf(files).populateItems();
        for (int i = 0; i < files.getChildCount(); i++) System.out.println("row " + ((TextView) files.getChildAt(i).findViewById(android.R.id.text1)).getText());
        shadowOf(files).performItemClick(3);
        Phone.settle(1000);
        android.view.View bar = m.findViewById(R.id.bottom_block_cont);
        System.out.println("bar " + ((TextView) bar.findViewById(R.id.line1)).getText() + " / " + ((TextView) bar.findViewById(R.id.line2)).getText());
        bar.findViewById(R.id.validate).performClick();
        System.out.println("finishing " + m.isFinishing() + " result " + shadowOf(m).getResultCode() + " " + shadowOf(m).getResultIntent());
        shadowOf(a).receiveResult(browse.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        Phone.settle(300);
        System.out.println("sel " + s.getSelectedItem());
        a.findViewById(R.id.add_button).performClick();
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (svc != null && (svc.getComponent() == null || !svc.getComponent().getClassName().equals(AddDownloadService.class.getName()))) svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("svc " + svc + " finishing " + a.isFinishing());
        Robolectric.buildService(AddDownloadService.class, svc).create().startCommand(0, 1);
        Await.until(() -> Phone.box.downloadId("Cosmos.Laundromat.2015") != -1);
        System.out.println("box " + Phone.box.download(Phone.box.downloadId("Cosmos.Laundromat.2015")));
        Phone.settle(500);
        System.out.println("locations " + fr.lorvazo.kalici.utils.SharedPreferencesUtils.getAccount(a).getCurrentAccount().locations);
    }
}
