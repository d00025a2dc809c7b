/*
 * Shows the files of one download as rows in a card and lets the user change the priority of
 * selected files. On each resume the fragment takes the download from the host activity, which
 * onAttach requires to implement DownloadDetailsListener, and asks FreeboxDownloadRpc for its
 * files. The reply goes to mDownloadFilesListener, which sorts the files by name, drops earlier
 * rows, and adds one row and one divider per file while fading out the spinner. A long press opens
 * an action mode that tracks the selected rows through their tags. Choosing a priority sends one
 * change request per selected file, and each reply reloads the whole list through the same path.
 */
package fr.lorvazo.kalici.ui.activities.download.details;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxDownloadRpc;
import fr.lorvazo.kalici.models.freebox.download.Download;
import fr.lorvazo.kalici.models.freebox.download.DownloadFile;
import fr.lorvazo.kalici.ui.listeners.DownloadDetailsListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.utils.ConvUtils;
import fr.lorvazo.kalici.utils.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadFilesFragment extends Fragment {

	private static final String TAG = DownloadFilesFragment.class
			.getSimpleName();

	/**
	 * Set in onAttach and read in onResume, so the fragment must be attached before it resumes.
	 */
	DownloadDetailsListener	mCallback;

	/**
	 * Children 0 and 1 are never removed; file rows and their dividers are always appended after
	 * them.
	 */
	private LinearLayout				mCard;

	private ProgressBar					mSpinner;

	private Download					mDl;
	private FreeboxDownloadRpc			mFbxDlRpc;


	/**
	 * Recreated each time an action mode starts and rebuilt by updateActionBar from the rows whose
	 * views are selected; onActionItemClicked reads it to know which files to change.
	 */
	private ArrayList<DownloadFile>		mSelectedDlFile;

	// Callback
	private FbxListener<List<DownloadFile>>	mDownloadFilesListener	= new FbxListener<List<DownloadFile>>() {
																		@Override
																		public void onRetrieved(List<DownloadFile> downloadFiles) {
																			// A reply can arrive after the fragment is detached,
																			// when getActivity returns null and there is nothing
																			// to inflate rows into.
																			Activity activity = getActivity();
																			if (activity == null) {
																				return;
																			}
																			// On a null or empty reply only the spinner is
																			// hidden, and any rows already shown stay in place.
																			if ((downloadFiles == null)
																					|| downloadFiles.isEmpty()) {
																				// Hide spinner
																				hideSpinner();
																				return;
																			} else {
																				// Clear card & spinner
																				if (mCard.getChildCount() > 2) {
																					// Removes the rows of an earlier load so a reload
																					// does not duplicate them; with 3 files shown
																					// before, the card holds 2 + 3 rows + 3 dividers = 8
																					// children and removeViews(2, 6) leaves the first
																					// two.
																					mCard.removeViews(2, (mCard.getChildCount() - 2));
																				}
																				hideSpinner();

																				// Sort files and add a row for each
																				Collections.sort(downloadFiles, DownloadFile.BY_NAME);
																				// The sort above reorders the list passed in, so
																				// index i follows name order and also sets each
																				// row's fade-in delay.
																				for (int i = 0; i < downloadFiles.size(); i++) {
																					DownloadFile downloadFile = downloadFiles.get(i);

																					View view = View.inflate(activity, R.layout.files_list_item, null);
																					ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
																					TextView line1 = (TextView) view.findViewById(android.R.id.text1);
																					TextView line2 = (TextView) view.findViewById(android.R.id.text2);

																					// Compute progress
																					String progressStr;
																					int progress = -1;
																					// A size of zero or less keeps progress at -1 and
																					// shows the unavailable text, which also avoids
																					// dividing by zero.
																					if (downloadFile.size <= 0) {
																						progressStr = getString(R.string.unavailable);
																					} else {
																						// Integer division truncates, so 999 of 1000 bytes
																						// gives 99; 250 of 1000 gives 25 and shows "25%".
																						progress = (int) (downloadFile.rx * 100 / downloadFile.size);
																						progressStr = String.valueOf(progress) + "%";
																					}

																					// Set text icon
																					icon.setImageResource(FileUtils.getResIconExt(downloadFile.name));
																					line1.setText(downloadFile.getClearPath());
																					line2.setText(progressStr + " - "
																							+ Formatter.formatFileSize(getActivity(), downloadFile.rx) + " / "
																							+ Formatter.formatFileSize(getActivity(), downloadFile.size) + " - "
																							+ getString(downloadFile.getPriority().getResName()));

																					// A finished file gets the finished icon even when
																					// its priority is NO_DL; otherwise an ignored file
																					// or a file with unknown size (progress -1) gets the
																					// error icon, and any other file gets the
																					// downloading icon.
																					line2.setCompoundDrawablesWithIntrinsicBounds(
																							(progress >= 100) ? R.drawable.ic_finished
																									: ((downloadFile.getPriority() == Download.DownloadPriority.NO_DL) ? R.drawable.ic_error
																											: ((progress < 0) ? R.drawable.ic_error
																													: R.drawable.ic_downloading)), 0, 0, 0);

																					// Prepare animation
																					view.setAlpha(0f);
																					// The tag carries the DownloadFile so
																					// updateActionBar can recover it from a selected
																					// view.
																					view.setTag(downloadFile);
																					view.setOnLongClickListener(mLongClickListener);
																					view.setOnClickListener(mClickListener);

																					// Add the view to the card
																					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
																					// The row is added fully transparent and then faded
																					// in with a start delay of i × 30 ms, so the fifth
																					// row (i = 4) starts after 120 ms.
																					mCard.addView(view, layoutParams);

																					// Animate
																					view.animate()
																							.alpha(1f)
																							.setStartDelay(i * 30)
																							.setDuration(mLongAnimationDuration);

																					// Add divider
																					View v = new View(activity);
																					// A 1 dp divider follows every row, the last one
																					// included; dividers get no listeners, so they never
																					// become selected.
																					LinearLayout.LayoutParams layoutParamsDivider = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvUtils.dpToPx(1));
																					v.setBackgroundColor(getResources().getColor(R.color.grey_2b));
																					mCard.addView(v, layoutParamsDivider);

																				}
																			}
																		}

																		/**
																		 * Hide the spinner after recovering files
																		 */
																		private void hideSpinner() {
																			// Fades the spinner out and only then sets it to
																			// GONE, so it stops taking space once the animation
																			// ends.
																			mSpinner.animate().alpha(0f)
																					.setDuration(mShortAnimationDuration)
																					.setListener(new AnimatorListenerAdapter() {
																						@Override
																						public void onAnimationEnd(Animator animation) {
																							mSpinner.setVisibility(View.GONE);
																						}
																					});
																		}
																	};

	// Action mode
	ActionMode								mActionMode;
	private int								mShortAnimationDuration;
	private int								mLongAnimationDuration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The platform short and long animation times are read once here and used for the spinner
		// fade and the row fade-in.
		mFbxDlRpc = FreeboxDownloadRpc.getInstance();
		mLongAnimationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
		mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_download_files, null);
		mCard = (LinearLayout) view.findViewById(R.id.card1);
		mSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Show spinner
		mSpinner.setVisibility(View.VISIBLE);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Runs on every resume, so returning to this screen always fetches the file list again.
		mDl = mCallback.getDownload();
		getDownloadFiles(mDl);
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity.
			mCallback = (DownloadDetailsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DownloadDetailsListener");
		}

	}

	/**
	 * Populate card view with download files
	 * 
	 * @param dl download object
	 */
	public void getDownloadFiles(Download dl) {
		// The result is delivered to mDownloadFilesListener, which rebuilds the card.
		mFbxDlRpc.getDownloadFiles(getActivity(), dl.id, mDownloadFilesListener);
	}

	/**
	 * Passed to each priority change; it ignores the returned list and reloads every file, so
	 * changing n selected files triggers n reloads, each one clearing and rebuilding all rows.
	 */
	protected FbxListener<List<DownloadFile>>	mDlFileListener	= new FbxListener<List<DownloadFile>>() {
																	@Override
																	public void onRetrieved(List<DownloadFile> downloadFiles) {
																		getDownloadFiles(mDl);
																	}
																};

	private ActionMode.Callback					mActionModeCallback	= new ActionMode.Callback() {
																		@Override
																		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
																			Log.w(TAG, "onCreateActionMode");
																			mode.getMenuInflater().inflate(R.menu.cab_download_files, menu);
																			return true;
																		}

																		@Override
																		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
																			Log.w(TAG, "onPrepareActionMode");
																			// Returning false reports that the menu was not
																			// changed.
																			return false;
																		}

																		@Override
																		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
																			// Returning false here sends no request and leaves
																			// the action mode open.
																			if (item.getItemId() == R.id.action_priority_choice) {
																				return false;
																			}
																			for (int i = 0; i < mSelectedDlFile.size(); i++) {
																				DownloadFile dlFile = mSelectedDlFile.get(i);
																				// NORMAL is kept when the clicked item matches none
																				// of the cases below.
																				Download.DownloadPriority priority = Download.DownloadPriority.NORMAL;
																				switch (item.getItemId()) {
																					case R.id.prio_low:
																						priority = Download.DownloadPriority.LOW;
																						break;
																					case R.id.prio_normal:
																						priority = Download.DownloadPriority.NORMAL;
																						break;
																					case R.id.prio_high:
																						priority = Download.DownloadPriority.HIGH;
																						break;
																					case R.id.ignore:
																						priority = Download.DownloadPriority.NO_DL;
																						break;
																				}
																				// One request per selected file, all for the same
																				// download.
																				mFbxDlRpc.changeDownloadFilePriority(getActivity(), mDl.id, dlFile.id, priority, mDlFileListener);
																			}
																			// Finishing leads to onDestroyActionMode, which
																			// clears the selection and resets mActionMode.
																			mode.finish();
																			return true;
																		}

																		@Override
																		public void onDestroyActionMode(ActionMode mode) {
																			Log.w(TAG, "onDestroyActionMode");
																			clearListState();
																			mActionMode = null;
																		}
																	};

	private View.OnLongClickListener			mLongClickListener	= new View.OnLongClickListener() {
																		@Override
																		public boolean onLongClick(View view) {
																			// The pressed row is toggled first, so the row that
																			// opens the action mode is already selected when
																			// updateActionBar counts.
																			view.setSelected(!view.isSelected());
																			if (mActionMode == null) {
																				// Only the first long press starts the action mode
																				// and creates a new selection list; later presses
																				// reuse both.
																				mActionMode = getActivity().startActionMode(mActionModeCallback);
																				mSelectedDlFile = new ArrayList<DownloadFile>();
																			}
																			updateActionBar();
																			return true;
																		}
																	};

	private View.OnClickListener				mClickListener		= new View.OnClickListener() {
																		@Override
																		public void onClick(View v) {
																			if (mActionMode != null) {
																				v.setSelected(!v.isSelected());
																				updateActionBar();
																			} else {
																				// Outside the action mode a short click only shows a
																				// hint that a long press changes the priority.
																				Toast.makeText(getActivity(), R.string.long_press_to_change_priority, Toast.LENGTH_SHORT).show();
																			}
																		}
																	};

	/**
	 * Walks every child of the card, including the first two and the dividers.
	 */
	private void clearListState() {
		for (int i = 0; i < mCard.getChildCount(); i++) {
			mCard.getChildAt(i).setSelected(false);
		}
	}

	private void updateActionBar() {
		// The views' selected state decides the selection: the list is emptied and refilled by
		// scanning every card child.
		mSelectedDlFile.clear();
		int selectedCount = 0;
		for (int i = 0; i < mCard.getChildCount(); i++) {
			View v = mCard.getChildAt(i);
			if (v.isSelected()) {
				selectedCount++;
				mSelectedDlFile.add((DownloadFile) v.getTag());
			}
		}
		// With nothing left selected the action mode ends; otherwise the title shows the count,
		// for example "3" for three rows.
		if (selectedCount == 0) {
			mActionMode.finish();
		} else {
			mActionMode.setTitle("" + selectedCount);
		}
	}
}
