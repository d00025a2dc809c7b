/*
 * Receives a VIEW intent for a torrent file or link and lets the user queue it on a Freebox,
 * choosing a destination folder. onCreate keeps the URI from the intent, or the one saved before
 * recreation, then calls initDownload at once or after the read-storage permission is granted.
 * initDownload shows the file name, registers the error listener and initialises FreeboxRpc.
 * Without an account it opens login and closes; with one it fills the destination spinner from the
 * user's locations, the box's default download directory and a final Browse entry. Picking Browse
 * opens a folder browser whose result is selected or added to the spinner. Add sends the file path
 * and the selected folder to AddDownloadService, stores the launch-app choice and finishes.
 */
package fr.lorvazo.kalici.ui.activities.download;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.download.DownloadConfig;
import fr.lorvazo.kalici.services.AddDownloadService;
import fr.lorvazo.kalici.ui.activities.LoginActivity;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.adapters.DestinationSpinnerAdapter;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;
import fr.lorvazo.kalici.ui.listeners.InitFbxListener;
import fr.lorvazo.kalici.utils.CryptoUtils;
import fr.lorvazo.kalici.utils.FileUtils;
import fr.lorvazo.kalici.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddDownloadActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Extra read from the browser's result; its value goes through CryptoUtils.decode before use.
     */
    public static final String DESTINATION_KEY = "destination";
    private static final String TAG = AddDownloadActivity.class.getSimpleName();
    private static final int BROWSER_CODE = 1;
    private static final int REQUEST_CODE_PERM = 2;

    private TextView mDownloadName;
    private Spinner mDownloadLocation;
    private CheckBox mLaunchApp;
    private Button mCancelButton;
    private Button mAddButton;

    /**
     * Set only from an ACTION_VIEW intent or from saved state; while null, initDownload leaves the
     * name field unset.
     */
    private Uri mUri;
    private String mDisplayName;
    /**
     * Spinner entries, with the Browse label always last; null until showDefaultDownloadLocation
     * first runs, and mAdapter wraps it.
     */
    protected ArrayList<String> mDestinationItems;
    protected DestinationSpinnerAdapter mAdapter;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_download);

        mDownloadName = (TextView) findViewById(R.id.download_name);
        mDownloadLocation = (Spinner) findViewById(R.id.download_location);
        mLaunchApp = (CheckBox) findViewById(R.id.launch_app);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mAddButton = (Button) findViewById(R.id.add_button);

        // Restores the checkbox from the choice stored on the last Add; unchecked when nothing was
        // stored.
        boolean launchApp = SharedPreferencesUtils.get(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.LAUNCH_APP_AFTER_ADDED_TORRENT, false);
        mLaunchApp.setChecked(launchApp);
        mCancelButton.setOnClickListener(this);
        mAddButton.setOnClickListener(this);

        // A fresh start reads the data only of a VIEW intent; a recreated screen takes the URI
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                mUri = intent.getData();
            }
        } else if (savedInstanceState.containsKey("uri")) {
            mUri = savedInstanceState.getParcelable("uri");
        }

        // Until the permission is granted nothing is initialised, so after a refusal the spinner
        // stays empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initDownload();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERM);
        }

        TagManager.get(ScreenName.ADD_DOWNLOAD).send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initDownload() {
        if (mUri != null) {
            mDisplayName = FileUtils.getFileNameByUri(this, mUri);
            // The path sent to the service comes from getDownloadPath.
            if (TextUtils.isEmpty(mDisplayName)) {
                // Fallback label when no file name can be resolved from the URI.
                mDisplayName = getString(R.string.add_torrent);
            }
            mDownloadName.setText(TextUtils.isEmpty(mDisplayName) ? getString(R.string.add_torrent) : mDisplayName);
        }
        // Registered before init so that errors raised during init are shown to the user; removed
        // in onDestroy.
        FreeboxRpc.addErrorListener(mErrorListener);
        // The account branch hops to the UI thread before building the spinner, because it touches
        // views.
        FreeboxRpc.init(getApplicationContext(), new InitFbxListener() {
            @Override
            public void onInit(boolean hasOneAccount) {
                Log.i(TAG, "START - InitFbxListener:onInit");
                if (!hasOneAccount) {
                    Log.i(TAG, "No account registered");
                    LoginActivity.startActivityNewAccount(AddDownloadActivity.this);
                    AddDownloadActivity.this.finish();
                } else {
                    AddDownloadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDefaultDownloadLocation();
                        }
                    });
                }
                Log.i(TAG, "END - InitFbxListener:onInit");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult => requestCode:" + requestCode + ", resultCode;" + resultCode + ", data:" + data);
        // The list is null until init has built it, as when the screen was recreated while the
        // browser was open; the pick is then dropped like a cancelled one.
        if (Activity.RESULT_OK == resultCode && mDestinationItems != null) {
            // The trailing slash matches the form used for the box's default directory, so "/a/b"
            // is found as "/a/b/".
            String newDestination = CryptoUtils.decode(data.getExtras().getString(DESTINATION_KEY));
            if (!newDestination.endsWith("/")) {
                newDestination += "/";
            }
            // An exact match is selected; a new folder is added at the top and selected.
            int index = -1;
            for (int i = 0; i < mDestinationItems.size(); i++) {
                if (mDestinationItems.get(i).equals(newDestination)) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                // Insert new destination at first position
                mAdapter.insert(newDestination, 0);
                mDownloadLocation.setSelection(0, false);
            } else {
                mDownloadLocation.setSelection(index, false);
            }
        } else {
            // A cancelled pick moves the selection off the Browse entry. The spinner does not
            // report a reselection of the item already chosen, so if Browse stayed selected,
            // picking it again would not open the browser.
            mDownloadLocation.setSelection(0, false);
        }
        // The request code is not checked, so any successful result carrying the extra is treated
        // as a folder pick.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Paired with the addErrorListener call in initDownload.
        FreeboxRpc.removeErrorListener(mErrorListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the screen is recreated.
        outState.putParcelable("uri", mUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERM:
                // An empty result, which occurs when the request is interrupted, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDownload();
                }
                break;
        }
    }

    /**
     * The spinner is built twice: at once from the account's saved locations plus Browse, so it is
     * usable right away, and again once the download config arrives with the box's default
     * directory.
     */
    private void showDefaultDownloadLocation() {
        final String browse = getString(R.string.browse);
        final List<String> locations = FreeboxRpc.getAccounts().getCurrentAccount().getUserLocations();
        if (locations.isEmpty()) {
            mDestinationItems = new ArrayList<>();
            Collections.addAll(mDestinationItems, browse);
        } else {
            mDestinationItems = new ArrayList<>(locations);
            mDestinationItems.add(browse);
        }
        mAdapter = new DestinationSpinnerAdapter(this, mDestinationItems);
        mAdapter.setDropDownViewResource(R.layout.destination_spinner_dropdown_item);
        mDownloadLocation.setAdapter(mAdapter);
        // Locations ["/x/"] and a default of "/dl" give ["/x/", "/dl/", Browse]; with no locations
        // it is ["/dl/", Browse].
        FreeboxDownloadRpc.getInstance().getDownloadConfig(this, new FbxListener<DownloadConfig>() {
            @Override
            public void onRetrieved(DownloadConfig infos) {
                String defaultDlDir = infos.getDownloadDir();
                if (!defaultDlDir.endsWith("/")) {
                    defaultDlDir += "/";
                }
                if (locations.isEmpty()) {
                    mDestinationItems = new ArrayList<>();
                    Collections.addAll(mDestinationItems, defaultDlDir, browse);
                } else {
                    // Appends to the list object obtained from the account, then copies it into a
                    // new item list.
                    locations.add(defaultDlDir);
                    mDestinationItems = new ArrayList<>(locations);
                    mDestinationItems.add(browse);
                }
                mAdapter = new DestinationSpinnerAdapter(AddDownloadActivity.this, mDestinationItems);
                mAdapter.setDropDownViewResource(R.layout.destination_spinner_dropdown_item);
                mDownloadLocation.setAdapter(mAdapter);
                // The listener is attached only after this rebuild. Position 0 is then never the
                // Browse entry, so the selection resets made in onActivityResult never reopen the
                // browser.
                mDownloadLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        if (position == mAdapter.getCount() - 1) {
                            MainActivity.startActivityBrowser(AddDownloadActivity.this, BROWSER_CODE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Nothing to do
                    }
                });
            }
        });
    }

    /**
     * Either kind of error shows its message and re-enables Add, which onClick disables while a
     * download is being submitted. Each runs on the UI thread because it touches a toast and a
     * button.
     */
    private IErrorListener mErrorListener = new IErrorListener() {
        @Override
        public void onFatalError(final String fatalErrorMsg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "onFatalError : " + fatalErrorMsg);
                    Toast.makeText(getApplicationContext(), fatalErrorMsg, Toast.LENGTH_SHORT).show();
                    mAddButton.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(final String errorMsg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "onError : " + errorMsg);
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    mAddButton.setEnabled(true);
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            finish();
        } else if (v.getId() == R.id.add_button) {
            // Blocks a second submission; only the error listener turns it back on, because on
            // success the activity finishes.
            mAddButton.setEnabled(false);
            AddDownloadService.addDownload(this, getDownloadPath(), getDownloadDir());
            // Stored so the checkbox starts in the same state the next time this screen opens.
            SharedPreferencesUtils.set(getApplicationContext(), SharedPreferencesUtils.PreferencesKey.LAUNCH_APP_AFTER_ADDED_TORRENT, mLaunchApp.isChecked());
            if (mLaunchApp.isChecked()) {
                MainActivity.startActivity(this);
            }
            String label;
            // Classifies the URI as magnet, content, file or unknown, for the analytics label
            // only.
            if (FileUtils.isMagnetLink(mUri)) {
                label = "Magnet";
            } else if (FileUtils.isContentScheme(mUri)) {
                label = "Content";
            } else if (FileUtils.isFileScheme(mUri)) {
                label = "File";
            } else {
                label = "Unknown";
            }
            // Custom dimension 1 carries the name shown in the name field.
            TagManager.get(ScreenName.ADD_DOWNLOAD).send(new HitBuilders.EventBuilder()
                    .setCategory("api")
                    .setAction("download Added")
                    .setLabel(label)
                    .setCustomDimension(1, mDownloadName.getText().toString())
                    .build());
            finish();
        }
    }

    private String getDownloadDir() {
        // The spinner holds Strings, so the selected item is the folder path or the Browse label;
        // with no selection the Spinner returns null.
        return (String) mDownloadLocation.getSelectedItem();
    }

    private String getDownloadPath() {
        return FileUtils.getFilePathByUri(this, mUri);
    }
}
