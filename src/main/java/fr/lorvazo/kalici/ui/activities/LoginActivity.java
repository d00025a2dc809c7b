/*
 * Lets the user pair the app with a Freebox on the local network. On each resume it first requires
 * Wi-Fi, then probes the box with a Retrofit call and, if the box answers, enables the add button.
 * Pressing that button starts HTTP discovery and authorisation through FreeboxLoginRpc. A
 * successful authorisation opens MainActivity with a confirmation message and closes this screen.
 * Errors reported through the static FreeboxRpc error registry show an alert and enable the button
 * again.
 */
package fr.lorvazo.kalici.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxLoginRpc;
import fr.lorvazo.kalici.api.freebox.FreeboxRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.ApiVersion;
import fr.lorvazo.kalici.ui.listeners.AuthListener;
import fr.lorvazo.kalici.ui.listeners.IErrorListener;
import fr.lorvazo.kalici.utils.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Single status line reused for the Wi-Fi warning, the not-found message and the association
     * progress text; each writer resets its icon and click handler.
     */
    private TextView mInfoMessage;
    private Button mAddBoxBtn;
    /**
     * Intent extra key set by startActivityNewAccount and read into mAddAccount in onCreate.
     */
    private static final String ADD_ACCOUNT = "fr.lorvazo.kalici.add_account";
    private boolean mAddAccount;

    /**
     * Called by FreeboxLoginRpc once the app is authorised; it hands over to MainActivity and
     * finishes, so going back does not return here.
     */
    private AuthListener mAuthListener = new AuthListener() {
        @Override
        public void onAuth() {
            Log.i(TAG, "START - AuthListener:onAuth");

            MainActivity.startActivityWithMessage(LoginActivity.this, R.string.app_registered);

            // Sent google analytics
            TagManager.get(ScreenName.ADD_FREEBOX).send(new HitBuilders.EventBuilder()
                    .setCategory("api")
                    .setAction("click")
                    .setLabel("Freebox Added")
                    .build());

            LoginActivity.this.finish();

            Log.i(TAG, "END - AuthListener:onAuth");
        }
    };

    /**
     * Both callbacks post their view changes with runOnUiThread so they can be called from any
     * thread; each one enables the add button again so the user can retry.
     */
    private IErrorListener mErrorListener = new IErrorListener() {
        @Override
        public void onFatalError(final String message) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // A null message is shown as a generic text without the prefix.
                    Crouton.makeText(LoginActivity.this, (message != null) ? "Fatal : " + message : "Unknown error", Style.ALERT).show();
                    mAddBoxBtn.setEnabled(true);
                }
            });
        }

        @Override
        public void onError(final String message) {
            runOnUiThread(new Runnable() {
                public void run() {

                    Log.i(TAG, "Crouton message :" + message);
                    Crouton.makeText(LoginActivity.this, "\n" + ((message != null) ? message : "Unknown error") + "\n", Style.ALERT).show();
                    mAddBoxBtn.setEnabled(true);


                    // The status line is made visible, then slid out to the right over 400 ms and
                    // set GONE when the slide ends.
                    mInfoMessage.setVisibility(View.VISIBLE);
                    Animation slideRight = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.translate_out_right);
                    slideRight.setInterpolator(new AccelerateDecelerateInterpolator());
                    slideRight.setDuration(400);
                    slideRight.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mInfoMessage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mInfoMessage.startAnimation(slideRight);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "START - onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The extra defaults to false when absent, and the field keeps false when the intent has
        // no extras.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mAddAccount = getIntent().getBooleanExtra(ADD_ACCOUNT, false);
        }

        Log.i(TAG, "No App registered, start discover it");

        mInfoMessage = (TextView) findViewById(R.id.error);
        mAddBoxBtn = (Button) findViewById(R.id.action_add_box);
        mAddBoxBtn.setOnClickListener(this);

        // Errors from FreeboxRpc calls are sent to mErrorListener until onDestroy.
        FreeboxRpc.addErrorListener(mErrorListener);

        Log.i(TAG, "END - onCreate");

        // Analytics
        TagManager.get(ScreenName.ADD_FREEBOX).send(
                new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    protected void onResume() {
        // Wi-Fi is checked on each resume, so coming back from the Wi-Fi settings runs the probe
        // again.
        if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
            showWifiErrorMessage();
        } else {
            checkFreebox();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Added in onCreate, so the static registry keeps no finished screen.
        FreeboxRpc.removeErrorListener(mErrorListener);
        super.onDestroy();
    }

    /**
     * Send a simple request to check if a Freebox is present on the network
     */
    private void checkFreebox() {
        // create an adapter for http://mafreebox.freebox.fr
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://mafreebox.freebox.fr")
                .build();

        // create an instance of FreeboxLoginRpc.FbxLogin
        FreeboxLoginRpc.FbxLogin fbxLogin = restAdapter.create(FreeboxLoginRpc.FbxLogin.class);

        // Success only means the box answered; it clears the message and enables the add button,
        // while failure shows the not-found text.
        fbxLogin.isFbxPresent(new Callback<ApiVersion>() {
            @Override
            public void success(ApiVersion apiVersion, Response response) {
                mInfoMessage.setVisibility(View.GONE);
                mAddBoxBtn.setEnabled(true);
            }

            @Override
            public void failure(RetrofitError error) {
                mInfoMessage.setVisibility(View.VISIBLE);
                mInfoMessage.setText(R.string.no_freebox_found);
                // Clears the Wi-Fi icon and click handler that showWifiErrorMessage may have set
                // on the same view.
                mInfoMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mInfoMessage.setOnClickListener(null);
                mInfoMessage.startAnimation(getErrorMessageAnimation());
            }
        });

    }

    private void showWifiErrorMessage() {
        mInfoMessage.setVisibility(View.VISIBLE);
        mInfoMessage.setText(R.string.wifi_connection_needed);
        mInfoMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_network_wifi, 0, 0, 0);
        // Tapping the message opens the system Wi-Fi settings in a new task.
        mInfoMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LoginActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }

            }
        });
        mInfoMessage.startAnimation(getErrorMessageAnimation());
    }

    private Animation getErrorMessageAnimation() {
        // The default entrance waits 300 ms before sliding in.
        return getErrorMessageAnimation(300);
    }

    private Animation getErrorMessageAnimation(long delay) {
        Animation slideRight = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.translate_in_right);
        // Slides in from the right over 400 ms, overshooting with tension 1.5 before settling.
        slideRight.setInterpolator(new OvershootInterpolator(1.5f));
        slideRight.setDuration(400);
        slideRight.setStartOffset(delay);
        return slideRight;
    }

    @Override
    public void onClick(View v) {
        // Discovery runs asynchronously; the button stays disabled until mAuthListener finishes
        // the screen or mErrorListener enables it again.
        FreeboxLoginRpc.getInstance().discoveryHttp(getApplicationContext(), true, mAuthListener);
        mAddBoxBtn.setEnabled(false);
        mInfoMessage.setVisibility(View.VISIBLE);
        mInfoMessage.setText(R.string.login_association);
        mInfoMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Drops any Wi-Fi settings handler left from an earlier message.
        mInfoMessage.setOnClickListener(null);
        // No start delay, so the progress message appears at once.
        mInfoMessage.startAnimation(getErrorMessageAnimation(0));
    }

    /**
     * Opens this screen with the add-account flag set; if no activity can handle the intent,
     * nothing happens.
     */
    public static void startActivityNewAccount(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(ADD_ACCOUNT, true);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
