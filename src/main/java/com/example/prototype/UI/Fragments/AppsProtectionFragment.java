/*
 * Shows the per-app protection screen by taking every installed-app entry from the presenter and
 * handing them, with the current protection options and state, to a CategoryLoader that runs in
 * the background. The loader is given this fragment, and the expandable list adapter field stays
 * null until it is assigned. getAppsProtectionOptions reads the edited options back from that
 * adapter.
 */
package com.example.prototype.UI.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.prototype.R;
import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.UI.Contract_UI;
import com.example.prototype.UI.Fragments.AppsProtectionsFragment.CategoryLoader;
import com.example.prototype.UI.Fragments.AppsProtectionsFragment.ListAdapter.AppBlackListExpandableListAdapter;
import com.example.prototype.UI.View_UI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsProtectionFragment extends Fragment {

    //Static fields
    private static final String TAG = "AppsProtectionFragment";


    //Public fields
    public AppBlackListExpandableListAdapter mAppBlackListExpandableListAdapter;


    //Inherited methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_protection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Collected into a list because the loader takes a List argument, not the presenter's map.
        ArrayList<AppInfo> apps = new ArrayList<>();

        Contract_UI.Presenter presenter = ((View_UI) getActivity()).m_presenter;

        // The map is keyed by package name; only its values are used here.
        Map<String, AppInfo> apps_info = presenter.getAppsInfo();
        AppsProtectionOptions options = presenter.getAppsProtectionOptions();

        // The application context, rather than the activity, is handed to the loader, which may
        // outlive this view.
        CategoryLoader categoryLoader = new CategoryLoader(this, options, presenter.getState(), getActivity().getApplicationContext());

        // Iteration follows the map's key order, so the list order depends on the presenter's map
        // type.
        for (String packageName : apps_info.keySet()) {
            apps.add(apps_info.get(packageName));
        }
        // Logs the number of apps passed to the loader.
        Log.i(TAG, Integer.toString(apps.size()));
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor; the array carries the single list argument.
        categoryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new List[]{apps});

    }

    /**
     * mAppBlackListExpandableListAdapter is null until the categories are loaded; before then
     * nothing was edited, and the result is null.
     */
    public AppsProtectionOptions getAppsProtectionOptions() {
        if (mAppBlackListExpandableListAdapter == null) return null;
        return mAppBlackListExpandableListAdapter.getAppsProtectionOptions();
    }


}
