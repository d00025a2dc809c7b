package fr.lorvazo.kalici.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.lorvazo.kalici.R;

/**
 * Debug section of the menu: one button per box action of MainActivity that no other screen
 * offers (enable remote access, count unread feed items, list the partitions in the menu), above
 * the box's download configuration (DownloadConfigFragment and its tabs).
 */
public class DebugFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        view.findViewById(R.id.debug_distant_access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().showDistantAccessDialog();
            }
        });

        view.findViewById(R.id.debug_feeds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().retrieveFeeds();
            }
        });

        view.findViewById(R.id.debug_partitions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().retrievePartitions();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a recreation the child fragment manager has put the configuration back already
        if (getChildFragmentManager().findFragmentById(R.id.debug_download_config) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.debug_download_config, new DownloadConfigFragment())
                    .commit();
        }
    }

    /**
     * The actions belong to the host, which is always MainActivity (menu position 4).
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
