/*
 * Builds the About screen: onCreate loads an italic font and sets the action-bar title, then
 * onCreateView finds the title, developer and designer labels and calls updateViews to fill them.
 * updateViews writes each two-line label through applySecondLineStyle and adds one centered,
 * clickable text view per library to the container. The three LIB_ arrays are read together by
 * index. Every tap opens a link through an ACTION_VIEW intent, and a missing handler is swallowed
 * so the tap does nothing.
 */
package fr.lorvazo.kalici.ui.activities.settings;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.ui.views.TypefaceSpanCustom;
import fr.lorvazo.kalici.utils.ConvUtils;

/**
 * About screen: app version, credits and libraries used
 */
public class AboutSettingsFragment extends Fragment {

    /**
     * Shows the app name and version; the second line of its text is restyled by
     * applySecondLineStyle.
     */
    private TextView mTitle;

    /**
     * Vertical layout that receives one generated TextView per library entry from updateViews.
     */
    private LinearLayout mContainer;

    /**
     * Font used by applySecondLineStyle for every second line. It is loaded in onCreate, which
     * runs before onCreateView, so the spans are never built with a null font.
     */
    private Typeface mRobotoLightItalic;

    /**
     * Name labels whose view ids decide which profile link onNameClick opens.
     */
    private TextView mDevName, mUiName;

    private static final String DEV_NAME = "Jean Dupont",
            DEV_PROFILE_LINK = "https://profiles.example/developer",
            UI_UX_NAME = "Marie Durand",
            UI_UX_PROFILE_LINK = "https://profiles.example/designer";

    /**
     * Parallel arrays indexed together in updateViews: entry i of LIB_NAME, LIB_AUTHOR and
     * LIB_LINK describe the same library. If LIB_AUTHOR were shorter, building row i would throw
     * ArrayIndexOutOfBoundsException; if LIB_LINK were shorter, clicking row i would throw it.
     */
    private static final String[] LIB_NAME =   {"Crouton",
            "Retrofit", "Gson", "Better-Pickers", "Calligraphy", "PhotoView", "Glide"};
    private static final String[] LIB_AUTHOR = {"Benjamin Weiss",
            "Square",   "Google",   "Derek Brameyer", "Christopher Jenkins", "Chris Banes", "Bumptech"};
    private static final String[] LIB_LINK =   {"https://github.com/keyboardsurfer/Crouton",
            "https://github.com/square/retrofit", "https://code.google.com/p/google-gson/", 
            "https://github.com/derekbrameyer/android-betterpickers", 
            "https://github.com/chrisjenx/Calligraphy", 
            "https://github.com/chrisbanes/PhotoView",
            "https://github.com/bumptech/glide"};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRobotoLightItalic = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-LightItalic.ttf");
        setHasOptionsMenu(true);
        getActivity().getActionBar().setTitle(R.string.about);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_settings, null);
        mContainer = (LinearLayout) view.findViewById(R.id.container);

        mTitle = (TextView) view.findViewById(android.R.id.text1);
        mDevName = (TextView) view.findViewById(android.R.id.text2);
        mUiName = (TextView) view.findViewById(R.id.ui_name);
        
        // One listener serves both name labels, and onNameClick tells them apart by view id.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNameClick(v);
            }
        };
        mDevName.setOnClickListener(listener);
        mUiName.setOnClickListener(listener);

        updateViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends a screen-view hit every time the screen comes back to the foreground, not only
        // when it is first created.
        TagManager.get(ScreenName.SETTINGS_ABOUT).send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Maps the clicked view's id to a link: text2 gives the developer profile and ui_name gives
     * the designer profile. Any other id leaves the empty string. If no activity can handle the
     * intent, ActivityNotFoundException is caught and nothing happens.
     */
    public void onNameClick(View v) {
        String uri = "";
        if (v.getId() == android.R.id.text2) {
            uri = DEV_PROFILE_LINK;
        } else if (v.getId() == R.id.ui_name) {
            uri = UI_UX_PROFILE_LINK;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
        }
    }

    private void updateViews() {

        String appName = getString(R.string.app_name);

        // Fallback used when the package lookup throws, which makes the label read "version 1.0
        // (1)".
        String versionName = "1.0";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        int versionCode = 1;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The start index is the length of the first line. For example, an app name of 6
        // characters styles everything from index 6 on: the newline plus the version line. The
        // name keeps the view's own style.
        applySecondLineStyle(mTitle, appName + "\nversion " + versionName + " (" + versionCode + ")", appName.length());
        applySecondLineStyle(mDevName, DEV_NAME + "\nDéveloppement", DEV_NAME.length());
        applySecondLineStyle(mUiName, UI_UX_NAME + "\nUX/UI", UI_UX_NAME.length());

        for (int i = 0; i < LIB_NAME.length; i++) {
            // Copied into a final local because the anonymous listener can only capture final
            // variables. It fixes which LIB_LINK entry this row opens.
            final int pos = i;

            // The wrapper makes the generated view take its attributes from the about style when
            // it is constructed.
            TextView tv = new TextView(new ContextThemeWrapper(getActivity(), R.style.about));

            tv.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every row except the last gets a bottom margin of dpToPx(35), so no gap trails the
            // list.
            if (i < LIB_NAME.length - 1) layoutParams.setMargins(0, 0, 0, ConvUtils.dpToPx(35));
            tv.setLayoutParams(layoutParams);

            applySecondLineStyle(tv, LIB_NAME[i] + "\n" + LIB_AUTHOR[i], LIB_NAME[i].length());

            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LIB_LINK[pos])));
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
            mContainer.addView(tv);
        }

    }

    /**
     * Applies three spans from index start to the end of value: an absolute size of dpToPx(14),
     * the grey_77 color and the light italic font. The text before start keeps the view's style.
     * start must not exceed value.length(), or setSpan throws.
     */
    private void applySecondLineStyle(TextView tv, String value, int start) {
        SpannableString text = new SpannableString(value);
        text.setSpan(new AbsoluteSizeSpan(ConvUtils.dpToPx(14)), start, text.length(), 0);
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_77)), start, text.length(), 0);
        text.setSpan(new TypefaceSpanCustom(mRobotoLightItalic), start, text.length(), 0);
        tv.setText(text, TextView.BufferType.SPANNABLE);
    }
}
