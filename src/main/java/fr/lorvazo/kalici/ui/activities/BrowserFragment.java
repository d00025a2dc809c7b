/*
 * Shows one directory of the box's file system as a list. It loads the directory through
 * FreeboxFileRpc and lets the user open folders, preview images, open an AirMedia dialog for other
 * files, and select rows to download, rename, delete, move or zip. mCurrentPath holds the
 * directory as URL-safe Base64, and each RPC call takes it. The listing arrives in mFileListener,
 * which fills mAdapter and mData, updates the breadcrumb through the host activity and clears
 * inProgress. The host activity must implement BreadcrumbListener, which receives the selection,
 * opens folders and shows the bottom block. The list stays hidden behind a progress bar until the
 * first listing and then fades in, and it reloads on every resume, pull-to-refresh or refresh menu
 * action.
 */
package fr.lorvazo.kalici.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.api.freebox.FreeboxFileRpc;
import fr.lorvazo.kalici.api.tagging.ScreenName;
import fr.lorvazo.kalici.api.tagging.TagManager;
import fr.lorvazo.kalici.models.freebox.DiskPartition;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;
import fr.lorvazo.kalici.models.freebox.files.TaskInfo;
import fr.lorvazo.kalici.ui.activities.preview.PreviewActivity;
import fr.lorvazo.kalici.ui.adapters.BrowserAdapter;
import fr.lorvazo.kalici.ui.adapters.NavigationDrawerAdapter;
import fr.lorvazo.kalici.ui.dialogs.AirMediaDialog;
import fr.lorvazo.kalici.ui.dialogs.CreateDirDialog;
import fr.lorvazo.kalici.ui.dialogs.RenameFileDialog;
import fr.lorvazo.kalici.ui.listeners.BreadcrumbListener;
import fr.lorvazo.kalici.ui.listeners.FbxListener;
import fr.lorvazo.kalici.ui.listeners.RefreshableFragment;
import fr.lorvazo.kalici.utils.AnimateDismissAdapter;
import fr.lorvazo.kalici.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Depends on the host activity as BreadcrumbListener (checked in onAttach) and, for the options
 * menu and back handling, on it being a MainActivity.
 */
public class BrowserFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshableFragment {

	private static final String TAG = BrowserFragment.class.getSimpleName();
	private static final String DEST_KEY = "org.example.kalici.destKey";
    private static final String DISK_PARTITION_KEY = "org.example.kalici.diskPartition";

    /**
     * Current directory in URL-safe, unwrapped Base64, the form passed to every RPC call; starts
     * as the encoded root "/". It is replaced by the partition or destination path in
     * onActivityCreated and by a folder's path, taken as given, when that folder is opened.
     */
    private String mCurrentPath = new String(Base64.encode("/".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

	private Animation animMoveUp;
	private Animation animMoveDown;

	private BrowserAdapter						mAdapter;
	private AnimateDismissAdapter				mAnimateDismissAdapter;
	private SwipeRefreshLayout					mSwipeLayout;
	private ArrayList<FileInfo>					mData;
	private ProgressBar							mProgress;
	private TextView							mEmpty;

	private ImageView mBackButton;
	private DiskPartition mDiskPartition;

	private BreadcrumbListener mCallback;
	private int mShortAnimationDuration;
	private DownloadManager mDownloadManager;
	private long mDownloadId;
	private String mCreateDirName;
	private String mRenameFilePath;
	private String mRenameNewName;

	/**
	 * Mode handed to the callback's showBottomBlock; the move action passes MOVE.
	 */
	public enum BrowserMode {
		NONE,
		MOVE,
		DEST
	}

	/**
	 * Browses the given partition: onActivityCreated starts at the partition's path, which takes
	 * precedence over a destination string.
	 */
	public static BrowserFragment newInstance(DiskPartition diskPart) {
		BrowserFragment f = new BrowserFragment();
		Bundle args = new Bundle(1);
		args.putParcelable(DISK_PARTITION_KEY, diskPart);
		f.setArguments(args);
		return f;
	}

	/**
	 * Browses from a destination path string; onActivityCreated uses it only when no partition was
	 * stored.
	 */
	public static BrowserFragment newInstance(String destination) {
		BrowserFragment f = new BrowserFragment();
		Bundle args = new Bundle(1);
		args.putString(DEST_KEY, destination);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Duration of the list and progress-bar crossfade played in mFileListener after the first
		// listing.
		mShortAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		super.onCreate(savedInstanceState);
	}

	  @Override
	  public void onAttach(Activity activity) {
		    super.onAttach(activity);
		    // Fails fast with a clear message if the host cannot receive breadcrumb, folder and
		    // selection callbacks.
		    try {
		    	mCallback = (BreadcrumbListener) activity;
		    } catch (ClassCastException e) {
		      throw new ClassCastException(activity.toString() + " must implement BreadcrumbListener");
		    }
		  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_browser, null);

		mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
		mEmpty = (TextView)view.findViewById(android.R.id.empty);
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		mSwipeLayout.setColorSchemeColors(getResources().getIntArray(R.array.progress_colors));
		mSwipeLayout.setOnRefreshListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Arguments are read before the adapter is built, so the first retrieveData in onResume
		// lists the right directory.
		if (getArguments() != null) {
			String destPath = getArguments().getString(DEST_KEY);
            mDiskPartition = getArguments().getParcelable(DISK_PARTITION_KEY);
            mCurrentPath = mDiskPartition != null ? mDiskPartition.path : destPath;
		}

		// We display the progressbar first
		getListView().setVisibility(View.GONE);

		// The icon listener lets a tap on a row's icon toggle its selection instead of opening the
		// row.
		mAdapter = new BrowserAdapter(getActivity(), android.R.id.text1, mOnIconClickListener);

		AnimateDismissAdapter.OnDismissCallback onDismissCallback = new AnimateDismissAdapter.OnDismissCallback() {
		    @Override
		    public void onDismiss(final AbsListView listView, final int[] reverseSortedPositions) {
		        // Rows go from mData and the adapter together so previews index the same list;
		        // notifications stay off while removing and fire once per row after it. With
		        // positions in descending order, each removal leaves the lower positions still to
		        // be removed valid.
		        for (int position : reverseSortedPositions) {
		        	mAdapter.setNotifyOnChange(false);
		            mData.remove(mAdapter.getItem(position));
		            mAdapter.remove(mAdapter.getItem(position));
		        	mAdapter.setNotifyOnChange(true);
		        	mAdapter.notifyDataSetChanged();
		        }
		    }
		};

		// Wraps mAdapter only to animate row removal; the list itself is bound to mAdapter
		// directly.
		mAnimateDismissAdapter = new AnimateDismissAdapter(mAdapter, onDismissCallback);
	    mAnimateDismissAdapter.setAbsListView(getListView());
	    setListAdapter(mAdapter);
	    

	    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pull to refresh only when the list is scrolled to its very top
				int topRowVerticalPosition =
					    (getView() == null || getListView() == null || getListView().getChildCount() == 0) ?
		            0 : getListView().getChildAt(0).getTop();
		            // Pull-to-refresh is enabled only at the very top; e.g. first item 0 but
		            // scrolled so its top is -12 px gives false, so a downward drag scrolls the
		            // list instead of refreshing.
		            mSwipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
			}
		});
	    
		// Long press or an icon tap starts a contextual action mode in which several rows can be
		// checked.
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
				{
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu)
					{
						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.cab_browser, menu);
						mDisableIconClick = true;
						return true;
					}

					@Override
					public void onItemCheckedStateChanged(ActionMode mode, final int position,
							long id, final boolean checked)
					{

						Log.w(TAG, "Item at position " + position + " is : " + (checked ? " checked" : " uncheked"));

						// Converts the adapter position to a child index; a row scrolled off
						// screen has no child, so its icon is not animated.
						int firstVisiblePosition = getListView().getFirstVisiblePosition();
						View view = getListView().getChildAt(position - firstVisiblePosition);
						if (view != null) {
							view.setEnabled(false);
								final ImageView icon = (ImageView) view.findViewById(R.id.icon);
								icon.clearAnimation();

								final Animation collapseView = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.collapse_x);
								final Animation expandView = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.expand_x);

								// Flip the icon: collapse it, swap the image, then expand it again
								Animation.AnimationListener animList = new Animation.AnimationListener() {
									
									@Override
									public void onAnimationStart(android.view.animation.Animation animation) {
									}
									
									@Override
									public void onAnimationRepeat(android.view.animation.Animation animation) {
										
									}
									
									@Override
									public void onAnimationEnd(android.view.animation.Animation animation) {
										
										// One listener serves both animations, told apart by
										// instance: the collapse end swaps the image (selected
										// mark, or folder or extension icon on uncheck) and starts
										// the expand, giving a flip effect.
										if(animation.equals(collapseView)) {
											Log.w(TAG, "onAnimationEnd for collapseView animation for item at position " + position + " is : " + (checked ? " checked" : " uncheked"));
											if(checked) {
												icon.setImageResource(R.drawable.ic_browser_selected);
											} else {
											    FileInfo info = mAdapter.getItem(position);
										        if("dir".equals(info.type)) {
										        	icon.setImageResource(R.drawable.ic_browser_folder);
										        } else {
										        	icon.setImageResource(FileUtils.getResIconExt(info.name));
										        }
											}
											icon.clearAnimation();
							                icon.startAnimation(expandView);
										} else if(animation.equals(expandView)) {
							                Log.w(TAG, "onAnimationEnd for expandView animation for item at position " + position + " is : " + (checked ? " checked" : " uncheked"));
						                   icon.clearAnimation();
										}
											
									}
								};
								collapseView.setAnimationListener(animList);
								expandView.setAnimationListener(animList);
								
								if(checked) {
									Log.w(TAG, "Start collapse animation for item at position " + position + " is : " + (checked ? " checked" : " uncheked"));
					                icon.startAnimation(collapseView);
								} else {
									Log.w(TAG, "Start collapse animation for item at position " + position + " is : " + (checked ? " checked" : " uncheked"));
					                icon.startAnimation(collapseView);
								}
						}

						// The title shows the number of checked rows, e.g. "3".
						final int checkedItemCount = getListView().getCheckedItemCount();
						if(checkedItemCount > 0)
						{
							mode.setTitle("" + checkedItemCount);

							// Rename and download are only offered for a single selected item.
							if(checkedItemCount == 1)
							{
								mode.getMenu().findItem(R.id.action_rename).setVisible(true);
								mode.getMenu().findItem(R.id.action_dl).setVisible(true);
							}
							else
							{
								mode.getMenu().findItem(R.id.action_rename).setVisible(false);
								mode.getMenu().findItem(R.id.action_dl).setVisible(false);
							}
						}
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu)
					{
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item)
					{
						// Action callbacks can arrive after the fragment is detached or its view
						// destroyed; they are ignored then.
						if(getActivity() == null || isDetached()) {
							return false;
						}
						ListView listView;
						try {
							listView = getListView();
							if(listView == null)
								return false;
						} catch (IllegalArgumentException | IllegalStateException e) {
							return false;
						}

						List<FileInfo> files = new ArrayList<>();
						List<Integer> positions = new ArrayList<>();

						// Walks every adapter position so files and positions stay in ascending
						// list order; files.get(0) below is the first checked row.
						SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
						for(int i = 0; i < listView.getCount(); i++)
						{
							if(checkedItemPositions.get(i))
							{
								files.add(mAdapter.getItem(i));
								positions.add(i);
								Log.d(TAG, "file : " + mAdapter.getItem(i).name + " position : " + i);
							}
						}

						// The selection is stored in the host before any action, so the move flow
						// and mArchiveListener's item count read it later.
						mCallback.setSelectedItems(files);

						switch(item.getItemId())
						{
							case R.id.action_dl:
								mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
								// Download targets the first checked file; the menu shows the item
								// only when exactly one row is checked.
								String url = FreeboxFileRpc.getInstance().downloadUrl(getActivity(), files.get(0));
								DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
								// The box requires the session token header, so the download
								// manager fetches with the current session's authorization.
								request.addRequestHeader("X-Fbx-App-Auth", FreeboxFileRpc.getSessionToken());
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
								request.setTitle(files.get(0).name);

								mDownloadId = mDownloadManager.enqueue(request);
								TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Download file").build());
								return true;
							case R.id.action_rename:
								FragmentManager fm = getActivity().getSupportFragmentManager();
						        RenameFileDialog dialog = RenameFileDialog.newInstance(files.get(0));
						        dialog.show(fm, RenameFileDialog.class.getSimpleName());
								mode.finish();
								TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Rename file").build());
								return true;
							case R.id.action_remove:
								// Rows are animated out and removed locally at once; the remove
								// call gets no listener, so the list is not reloaded from its
								// result.
								mAnimateDismissAdapter.animateDismiss(positions);
								FreeboxFileRpc.getInstance().remove(getActivity(), mCurrentPath, files, null);
								mode.finish();
								TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Remove file").build());
								return true;
							case R.id.action_move:
								mCallback.showBottomBlock(BrowserMode.MOVE);
								mode.finish();
								TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Move file").build());
								return true;
							case R.id.action_archive:
								// One file gives its name plus ".zip", e.g. "photos" becomes
								// "photos.zip"; several files give "archive.zip".
								String archiveName = "";
								if(files.size() == 1) {
									archiveName = files.get(0).name + ".zip";
								} else if(files.size() > 1) {
									archiveName = "archive.zip";
								}

                                // The archive path is built in clear text (current folder, "/",
                                // archive name) and then re-encoded in the same Base64 form as
                                // mCurrentPath.
                                String clearPath = new String(Base64.decode(mCurrentPath.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
								String archiveClearPath = clearPath + "/" + archiveName;
								String archiveEncodedPath = new String(Base64.encode(archiveClearPath.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

								FreeboxFileRpc.getInstance().archive(getActivity(), mCurrentPath, files, archiveEncodedPath, mArchiveListener);
								mode.finish();
								TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Archive file").build());
								return true;
							default:
								return false;
						}
					}

					@Override
					public void onDestroyActionMode(ActionMode mode)
					{
						mDisableIconClick = true;
					}
				});

		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().getActionBar().setTitle(R.string.browser);
        super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
	    super.onResume();
		// Reloads the listing on every resume so the list reflects changes made while away.
		retrieveData();
	    TagManager.get(ScreenName.BROWSER).send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_browser_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		MainActivity activity = (MainActivity) getActivity();
		// The refresh action is hidden while the navigation drawer is open.
		boolean isDrawerOpen = activity.isDrawerOpen();

		menu.findItem(R.id.action_refresh).setVisible(!isDrawerOpen);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
        } else if (item.getItemId() == R.id.action_refresh) {
            refresh();
        } else if (item.getItemId() == R.id.action_add_folder) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            CreateDirDialog dialog = new CreateDirDialog();
            dialog.show(fm, CreateDirDialog.class.getSimpleName());
            TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Add folder").build());
        }

        // Returns false even for handled items, so the menu event is not consumed here.
        return false;
    }

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		FileInfo item = mAdapter.getItem(position);

		if("dir".equals(item.type)) {
			// Only one folder opening runs at a time: later taps are ignored until mFileListener
			// receives a listing and clears inProgress.
			if(!inProgress.getAndSet(true)) {
				mCurrentPath = item.path;
				Log.d(TAG, "Add '" + mCurrentPath+ "' to the history");
				mCallback.openFolder(item);
			}
		} else {

			// Images open the preview at the tapped position in mData; other files open the
			// AirMedia dialog for that file.
			if(item.isImage()) {
				// The position indexes mData, the last listing less the rows dismissed since.
				PreviewActivity.startActivity(getActivity(), mData, position);
			} else {
				FragmentManager fm = getActivity().getSupportFragmentManager();
		        AirMediaDialog dialog = AirMediaDialog.newInstance(item);
		        dialog.show(fm, AirMediaDialog.class.getSimpleName());
				TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("Air Media").build());
			}
		}
	}

	/**
	 * Returns to the downloads entry of the navigation drawer only when the fragment was started
	 * with a destination.
	 */
	public void onBackPressed() {
		if (getArguments() != null) {
			Object destPath = getArguments().getSerializable(DEST_KEY);
			if (destPath != null) {
				((MainActivity) getActivity()).selectItem(NavigationDrawerAdapter.NAV_DL_POS);
			}
		}
	}

	private void updateBreadCrumb() {
        mCallback.updateBreadcrumb(mCurrentPath);
	}

	/**
	 * The mkdir result is a listing handled by mMkdirListener, which refreshes the list.
	 */
	public void createDir(String dirName) {
		mCreateDirName = dirName;
    	FreeboxFileRpc.getInstance().mkdir(getActivity(), mCurrentPath, dirName, mMkdirListener);
		TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("api").setAction("click").setLabel("Add folder").build());
	}

	/**
	 * Renames within the current folder; mRenameFileListener shows the listing returned by the
	 * call.
	 */
	public void renameFile(String path, String newName) {
		mRenameFilePath = path;
		mRenameNewName = newName;

		FreeboxFileRpc.getInstance().rename(getActivity(), mCurrentPath, path, newName, mRenameFileListener);
	}

	private FbxListener<ArrayList<FileInfo>> mFileListener = new FbxListener<ArrayList<FileInfo>>() {
		@Override
		public void onRetrieved(ArrayList<FileInfo> files) {
			// Results can arrive after the fragment lost its view or activity; they are dropped to
			// avoid touching dead views.
			if(getView() == null || getActivity() == null){
				return;
			}

			if (mSwipeLayout != null) {
				mSwipeLayout.setRefreshing(false);
			}

			// The list is still hidden only before the first listing, so the fade-in plays once.
			boolean needPlayAnimation = false;
			if(getListView().getVisibility() == View.GONE) {
				needPlayAnimation = true;
			}

			// mData and the adapter get the same list, which keeps preview positions in step with
			// the rows.
			mData = files;
			if(mAdapter != null) {
				if(files == null || files.isEmpty()) {
					mEmpty.setText(R.string.no_file);
				}
				mAdapter.setData(files);
 			}

			updateBreadCrumb();

			mCallback.showBottomBlock();

			// Re-enables folder taps blocked in onListItemClick.
			inProgress.set(false);

			if(needPlayAnimation) {
				// Set the content view to 0% opacity but visible, so that it is visible
			    // (but fully transparent) during the animation.
				getListView().setAlpha(0f);
				getListView().setVisibility(View.VISIBLE);

			    // Animate the content view to 100% opacity, and clear any animation
			    // listener set on the view.
				getListView().animate()
			            .alpha(1f)
			            .setDuration(mShortAnimationDuration)
			            .setListener(null);

				// Animate the loading view to 0% opacity. After the animation ends,
			    // set its visibility to GONE.
			    mProgress.animate()
			            .alpha(0f)
			            .setDuration(mShortAnimationDuration)
			            .setListener(new AnimatorListenerAdapter() {
			                @Override
			                public void onAnimationEnd(Animator animation) {
			                	mProgress.setVisibility(View.GONE);
			                }
			            });
			}
		}
	};

	private FbxListener<ArrayList<FileInfo>> mMkdirListener = new FbxListener<ArrayList<FileInfo>>() {
		@Override
		public void onRetrieved(ArrayList<FileInfo> files) {
			if(getView() == null || getActivity() == null){
				return;
			}
			Crouton.showText(getActivity(), "\n" + getString(R.string.create_dir) + "\n", Style.INFO);
			// The mkdir call returns the updated listing, which is shown just like a normal
			// reload.
			mFileListener.onRetrieved(files);
		}
	};

	private FbxListener<ArrayList<FileInfo>> mRenameFileListener = new FbxListener<ArrayList<FileInfo>>() {
		@Override
		public void onRetrieved(ArrayList<FileInfo> files) {
			// Delegates without its own view check because mFileListener performs it.
			mFileListener.onRetrieved(files);
			TagManager.get(ScreenName.BROWSER).send(new HitBuilders.EventBuilder().setCategory("api").setAction("click").setLabel("Rename").build());
		}
	};

	private FbxListener<TaskInfo> mArchiveListener = new FbxListener<TaskInfo>() {
		@Override
		public void onRetrieved(TaskInfo task) {
			if(getView() == null || getActivity() == null){
				return;
			}

			// A placeholder row is appended for the new archive, named after the task with size
			// -1, without reloading; it is added to the adapter only, not to mData.
			FileInfo archive = new FileInfo();
			archive.name = task.getName();
			archive.size = -1L;
			mAdapter.add(archive);
			// Scrolls to the end, where the placeholder row was appended.
			getListView().smoothScrollToPosition(mAdapter.getCount());
			Crouton.showText(getActivity(),
					"\n" + getResources().getQuantityString(R.plurals.x_items_archived, mCallback.getSelectedItems().size(), mCallback.getSelectedItems().size()) + "\n",
					Style.INFO);
		}
	};

	private View.OnClickListener mOnIconClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each row's icon carries its adapter position as an Integer tag; toggling the check
			// starts action mode on the first checked row.
			int position = (Integer) v.getTag();
			getListView().setItemChecked(position, !getListView().isItemChecked(position));
		}
	};
	/**
	 * Set while a folder is being opened and cleared when a listing arrives; an AtomicBoolean so
	 * getAndSet tests and sets in one step.
	 */
	AtomicBoolean inProgress = new AtomicBoolean(false);
	protected boolean mDisableIconClick;

	/**
	 * Retrieve data for the list
	 */
	private void retrieveData() {
		// The result always lands in mFileListener, which replaces the whole list.
		FreeboxFileRpc.getInstance().list(getActivity(), mCurrentPath, mFileListener);
	}

	@Override
	public void onRefresh() {
		retrieveData();
	}

	@Override
	public void refresh() {
		retrieveData();
	}
}
