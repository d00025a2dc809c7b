package fr.lorvazo.kalici.ui.activities.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import fr.lorvazo.kalici.R;
import fr.lorvazo.kalici.models.freebox.files.FileInfo;

import java.util.ArrayList;

/**
 * Shows the images of a folder one page each (PreviewFragment), starting at the tapped one.
 * Swiping goes to the previous or next image.
 */
public class PreviewActivity extends FragmentActivity {

    private static final String EXTRA_FILES = "fr.lorvazo.kalici.EXTRA_FILES";
    private static final String EXTRA_POSITION = "fr.lorvazo.kalici.EXTRA_POSITION";

    private ArrayList<FileInfo> mFiles;

    /**
     * Only the images of the listing are kept, and the position (an index in the whole listing)
     * becomes the index of the tapped image among them: the number of images before it.
     */
    public static void startActivity(Context context, ArrayList<FileInfo> files, int position) {
        ArrayList<FileInfo> images = new ArrayList<>();
        int imagePosition = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isImage()) {
                if (i < position) {
                    imagePosition++;
                }
                images.add(files.get(i));
            }
        }

        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_FILES, images);
        intent.putExtra(EXTRA_POSITION, Math.min(imagePosition, images.size() - 1));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        mFiles = getIntent().getParcelableArrayListExtra(EXTRA_FILES);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PreviewPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(mFiles.get(position).name);
            }
        });

        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
        }
        setTitle(mFiles.get(pager.getCurrentItem()).name);
    }

    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {

        PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PreviewFragment.newInstance(mFiles.get(position));
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }
    }
}
