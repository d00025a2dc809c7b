/*
 * Shows a summary of one download and sends the user's priority and seed ratio changes back to the
 * box. View lookups and the priority spinner's adapter are set up in onActivityCreated, and
 * updateUi, run on each resume and callable from outside, re-reads the download from the host
 * activity and refreshes every section. Choosing a priority and picking a ratio both change the
 * shared mDl and push the whole download through updateDownload with no listener. The ratio picker
 * opens only for premium users, and every tap on the ratio is logged as an analytics event.
 */
package fr.lorvazo.kalici.ui.activities.download.details;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.android.gms.analytics.HitBuilders;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.billing.PremiumUtils;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.ui.activities.MainActivity;
import fr.lorvazo.kalici.ui.listeners.DownloadDetailsListener;
import fr.lorvazo.kalici.ui.views.TypefaceSpanCustom;
import fr.lorvazo.kalici.ui.widgets.ProgressButton;
import fr.lorvazo.kalici.utils.ConvUtils;

public class DownloadInfoFragment extends Fragment implements NumberPickerDialogFragment.NumberPickerDialogHandler {

	DownloadDetailsListener	mCallback;

	private TextView		mName;
	private TextView		mStatus;
	private TextView		mDate;
	private ProgressButton	mDlProgress;
	private ProgressButton	mUpProgress;
	private TextView		mDlSize;
	private TextView		mUpSize;
	private Spinner			mPriority;
	private TextView		mRatio;
	private String[]		mPriorities;
	private TextView		mDestination;

	/**
	 * Replaced on each updateUi; the priority listener and onDialogNumberSet change this object
	 * before sending it.
	 */
	private Download		mDl;
	private Typeface		mCondensedLight;

	private Typeface		mMedium;

	private FreeboxDownloadRpc	mFbxDlRpc;

	private ArrayAdapter<String>	mSpinnerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_download_info, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mFbxDlRpc = FreeboxDownloadRpc.getInstance();
		// Loaded once per fragment; the condensed light face styles the speed line of the amount
		// texts and the medium face styles the ratio value.
		mCondensedLight = Typeface.createFromAsset(getResources().getAssets(), "fonts/RobotoCondensed-Light.ttf");
		mMedium = Typeface.createFromAsset(getResources().getAssets(), "fonts/Roboto-Medium.ttf");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mName = (TextView) getView().findViewById(R.id.torrent_name);
		mStatus = (TextView) getView().findViewById(R.id.status);
		mDate = (TextView) getView().findViewById(R.id.date);

		mDlProgress = (ProgressButton) getView().findViewById(R.id.download_progress);
		mUpProgress = (ProgressButton) getView().findViewById(R.id.upload_progress);
		mDlSize = (TextView) getView().findViewById(R.id.download_size);
		mUpSize = (TextView) getView().findViewById(R.id.upload_size);

		mPriority = (Spinner) getView().findViewById(R.id.priority_value);
		mRatio = (TextView) getView().findViewById(R.id.ratio);
		mDestination = (TextView) getView().findViewById(R.id.destination_folder);

		// updatePriority finds the spinner position by matching the localized priority name
		// against these strings, so the names and the array entries must match.
		mPriorities = getResources().getStringArray(R.array.priorities);

		mSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.priority_spinner_list_item, mPriorities);
		mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPriority.setAdapter(mSpinnerAdapter);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Refreshes all sections each time the fragment resumes.
		updateUi();
		super.onResume();
	}

	public void updateUi() {
		// Needs mCallback, so the fragment must be attached first.
		mDl = mCallback.getDownload();
		mName.setText(mDl.name);
		mStatus.setText(mDl.getFullStatus(getActivity()));
		mStatus.setCompoundDrawablesWithIntrinsicBounds(mDl.getIconResStatus(), 0, 0, 0);
		mDate.setText(getString(R.string.added_the) + " " + mDl.getFormattedCreatedDate(getActivity()));

		updateDownloadProgress();
		updateDownloadTextUi();
		updatePriority();
		updateUploadProgress();
		updateUploadTextUi();
		applyRatioTextUi();
		updateDestination();
	}

	private void updateDestination() {
		mDestination.setText(mDl.getClearDownloadDir());
		mDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.startActivityBrowser(getActivity(), mDl.getClearDownloadDir());
			}
		});
	}

	private void updateUploadProgress() {
		// txPct is divided by 100 and capped, so 4550 gives 45 and 15000 gives 100; at 100 the
		// finished icon is shown, below it no icon.
		int torrentSeedProgress = (mDl.txPct / 100);
		if (torrentSeedProgress > 100) {
			torrentSeedProgress = 100;
		}
		mUpProgress.setProgress(torrentSeedProgress);
		if (torrentSeedProgress >= 100) {
			mUpProgress.setDrawable(getResources().getDrawable(R.drawable.ic_finished));
		} else {
			mUpProgress.setDrawable(null);
		}
	}

	private void updatePriority() {
		// Passing false selects the current priority without animating the spinner.
		mPriority.setSelection(mSpinnerAdapter.getPosition(getString(mDl.getPriority().getResName())), false);
		mPriority.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A selection event can arrive after the fragment is detached, when there is no
				// activity to send the request with.
				if (getActivity() == null) {
					return;
				}
				// The chosen label is turned back into a priority and the whole download is sent;
				// with a null listener the screen is not refreshed afterwards.
				mDl.setPriority(Download.DownloadPriority.getDownloadPriority(getContext(), mSpinnerAdapter.getItem(position)));
				mFbxDlRpc.updateDownload(getActivity(), mDl, null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
		});
	}

	private void updateDownloadProgress() {
		// Same scaling and cap as the upload bar, but the finished icon is the blue one.
		int torrentProgress = (mDl.rxPct / 100);
		if (torrentProgress > 100) {
			torrentProgress = 100;
		}
		mDlProgress.setProgress(torrentProgress);
		if (torrentProgress >= 100) {
			mDlProgress.setDrawable(getActivity().getResources().getDrawable(R.drawable.ic_finished_blue));
		} else {
			mDlProgress.setDrawable(null);
		}
	}

	private void applyRatioTextUi() {
		String line1 = getString(R.string.ratio) + "\n";
		// Only the ratio part after " / " gets the light color and medium face, starting at the
		// length of line1 plus the fraction text plus 3 characters; the heading line is shrunk to
		// two thirds of the size.
		String line2 = mDl.getFracUploaded() + " / " + mDl.getRatioStr();
		SpannableString s = new SpannableString(line1 + line2);
		s.setSpan(new RelativeSizeSpan(0.6666667f), 0, line1.length(), 0);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_ee)), (line1.length() + (mDl.getFracUploaded() + " / ").length()), s.length(), 0);
		s.setSpan(new TypefaceSpanCustom(mMedium), (line1.length() + (mDl.getFracUploaded() + " / ").length()), s.length(), 0);
		mRatio.setText(s, TextView.BufferType.SPANNABLE);
		mRatio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isPremium = PremiumUtils.isQuickPremiumUser(getActivity());
				if (isPremium) {
					NumberPickerBuilder npb = new NumberPickerBuilder()
							.setFragmentManager(getChildFragmentManager())
							.setStyleResId(R.style.MyCustomBetterPickerTheme)
							.setTargetFragment(DownloadInfoFragment.this);
					// Hides the picker's sign toggle.
					npb.setPlusMinusVisibility(View.GONE);
					npb.show();
				} else {
					Toast.makeText(getActivity(), R.string.available_premium, Toast.LENGTH_SHORT).show();
				}
				// The event is sent whether or not the picker opened; its value is 1 for a premium
				// user and 0 otherwise.
				TagManager.get(null).send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("Ratio")
						.setValue(PremiumUtils.isQuickPremiumUser(getActivity()) ? 1 : 0)
						.build());
			}
		});
	}

	private void updateUploadTextUi() {
		Pair<String, String> seedSpeed = ConvUtils.getHumanSizeSpeed(mDl.txRate);
		String line1 = getString(R.string.sent) + "\n";
		// The target amount is the download size times the ratio, so 1,000,000,000 bytes at a
		// ratio of 1.5 shows 1,500,000,000 bytes in its formatted form.
		String line2 = Formatter.formatFileSize(getActivity(), mDl.txBytes) + " / " + Formatter.formatFileSize(getActivity(), ((long) (mDl.size * mDl.getRatio().floatValue()))) + "\n";
		String line3 = seedSpeed.first + " " + seedSpeed.second;

		applyTextUi(line1, line2, line3, mUpSize);
	}

	private void updateDownloadTextUi() {
		Pair<String, String> dlSpeed = ConvUtils.getHumanSizeSpeed(mDl.rxRate);
		String line1 = getString(R.string.receive) + "\n";
		String line2 = Formatter.formatFileSize(getActivity(), mDl.rxBytes) + " / " + Formatter.formatFileSize(getActivity(), mDl.size) + "\n";
		String line3 = dlSpeed.first + " " + dlSpeed.second;

		applyTextUi(line1, line2, line3, mDlSize);
	}

	/**
	 * line1 gets the dim color, line2 keeps the default style, and line3 gets the light color and
	 * condensed face; callers end line1 and line2 with a newline so each part sits on its own
	 * line.
	 */
	private void applyTextUi(String line1, String line2, String line3, TextView tv) {
		SpannableString s = new SpannableString(line1 + line2 + line3);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_77)), 0, line1.length(), 0);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_ee)), line1
				.length() + line2.length(), s.length(), 0);
		s.setSpan(new TypefaceSpanCustom(mCondensedLight), line1.length() + line2.length(), s.length(), 0);
		tv.setText(s, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (DownloadDetailsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DownloadDetailsListener");
		}
	}

	@Override
	public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
		// The full picked value becomes the new ratio and is sent with no listener, so the ratio
		// text shown is not redrawn here.
		mDl.setRatio(fullNumber);
		mFbxDlRpc.updateDownload(getActivity(), mDl, null);
	}

}
