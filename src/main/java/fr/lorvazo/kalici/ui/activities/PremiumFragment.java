/*
 * Shows the premium offer: a list of feature titles, each followed by a styled description, and a
 * purchase button whose label and enabled state follow the user's purchase status. onCreate loads
 * the italic typeface, and updateViews uses it when onCreateView builds the text, so that order
 * must hold. Each onResume asks PremiumUtils whether premium is already owned: if it is, the
 * button is disabled and relabelled; if not, the store price is fetched and added to the label. A
 * click hands the purchase to MainActivity when it hosts the fragment, and both the screen view
 * and the click are reported to TagManager.
 */
package fr.lorvazo.kalici.ui.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.billing.PremiumInfoListener;
import fr.lorvazo.kalici.billing.PremiumUserListener;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.ui.views.TypefaceSpanCustom;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumFragment extends Fragment {

    /**
     * Loaded once in onCreate and shared by every description span built in updateViews.
     */
    private Typeface mRobotoLightItalic;

    private Button mPremiumButton;
    private TextView mPremiumTV;

    /*********************************************
     * public methods
     *********************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mRobotoLightItalic = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-LightItalic.ttf");

        // Without this the fragment's menu callbacks below would not be invoked.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /*********************************************
     * override Fragment methods
     *********************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premium, null);
        mPremiumTV = (TextView) view.findViewById(R.id.content);
        mPremiumButton = (Button) view.findViewById(R.id.premium_button);
        // Both views must be found first, because updateViews writes to each of them.
        updateViews();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getActivity().getActionBar().setTitle(R.string.premium_title);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Owned (yes): the button stays disabled with the owned label and no price is fetched. Not
        // owned (no): the price is requested and the button is enabled.
        PremiumUtils.isPremiumUser(getActivity(), new PremiumUserListener() {
            @Override
            public void yes(String purchaseData) {
                mPremiumButton.setEnabled(false);
                mPremiumButton.setText(R.string.premium_user_button);
            }

            @Override
            public void no() {

                // The callback touches views only while the fragment is still attached to an
                // activity, so a reply that comes after the user has left the screen is dropped.
                PremiumUtils.getInAppProductsInfos(getActivity(), new PremiumInfoListener() {
                    @Override
                    public void info(JSONObject infos) {
                        try {
                            if (isAdded() && getActivity() != null) {
                                // A reply without a "price" key throws JSONException, which is
                                // ignored, so the label stays as inflated. A price P gives the
                                // label "<premium_button> P".
                                String price = infos.getString("price");
                                if (!TextUtils.isEmpty(price)) {
                                    mPremiumButton.setText(getString(R.string.premium_button) + " " + price);
                                }
                            }
                        } catch (JSONException e) {
                            // nothing to do
                        }
                    }
                });
                // Enabled at once, without waiting for the price, so the user can buy even if the
                // price never arrives.
                mPremiumButton.setEnabled(true);
            }
        });
        // Sent on every resume, so returning to the screen counts as a new view.
        TagManager.get(ScreenName.PREMIUM).send(new HitBuilders.ScreenViewBuilder().build());
    }

    /*********************************************
     * private methods
     *********************************************/
    private void updateViews() {
        mPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase starts only when the host is MainActivity; the click event is
                // logged in either case.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).purchasePremium();
                }
                TagManager.get(ScreenName.PREMIUM).send(new HitBuilders.EventBuilder()
                        .setCategory("UX").setAction("click").setLabel("Purchase").build());
            }
        });

        String[] featuresTitle = getResources().getStringArray(R.array.features_title);
        String[] featuresDesc = getResources().getStringArray(R.array.features_desc);

        SpannableStringBuilder text = new SpannableStringBuilder();
        // The loop runs over the descriptions, so featuresTitle needs at least as many entries as
        // featuresDesc.
        for (int i = 0; i < featuresDesc.length; i++) {
            String title = featuresTitle[i];
            String desc = featuresDesc[i];
            // A blank line separates entries and only one newline follows the last. Titles "A","B"
            // with descriptions "x","y" give "A\nx\n\nB\ny\n".
            String feature = title + "\n" + desc + (i < featuresDesc.length - 1 ? "\n\n" : "\n");

            int start = text.length();
            text.append(feature);
            int end = text.length();
            // Each span starts just after the title, so it covers the newline, the description and
            // the separator, and the title keeps the default style. In the example above,
            // "A\nx\n\n" has start 0 and end 5, so the span is 1 to 5; the next entry has start 5
            // and end 9, so its span is 6 to 9.
            text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_77)), title.length() + start, end, 0);
            text.setSpan(new TypefaceSpanCustom(mRobotoLightItalic), title.length() + start, end, 0);
            // The true flag makes 14 a size in dp, not in pixels.
            text.setSpan(new AbsoluteSizeSpan(14, true), title.length() + start, end, 0);
        }

        mPremiumTV.setText(text, TextView.BufferType.SPANNABLE);
    }
}
