/*
 * Loads the installed apps grouped by category through the base loader and shows them in the
 * fragment's expandable list. The constructor stores the fragment, the options and the state, and
 * it creates the loading dialog, so it must run while the fragment has an activity. onPreExecute
 * shows the dialog. onPostExecute hides it, builds one adapter from the loaded map and the shared
 * options, gives that adapter to both the fragment and the list view, and sets the group
 * indicator.
 */
package com.example.prototype.UI.Fragments.AppsProtectionsFragment;

import android.content.Context;
import android.widget.ExpandableListView;

import com.example.prototype.AppsCategories.BaseCategoryLoader;
import com.example.prototype.R;
import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.State.State;
import com.example.prototype.UI.Fragments.AppsProtectionFragment;
import com.example.prototype.UI.Fragments.AppsProtectionsFragment.ListAdapter.AppBlackListExpandableListAdapter;
import com.example.prototype.UI.Misc.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class CategoryLoader extends BaseCategoryLoader {

    AppsProtectionFragment mFragment;
    private LoadingDialog mProgressDialog;
    AppsProtectionOptions mAppsProtectionOptions;
    AppBlackListExpandableListAdapter mAppBlackListExpandableListAdapter;
    ExpandableListView mExpandableListView;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.show(LoadingDialog.REASON_DEFAULT);
    }

    public CategoryLoader(AppsProtectionFragment fragment, AppsProtectionOptions appsProtectionOptions, State state, Context appContext)
    {
        mFragment = fragment;
        mProgressDialog = new LoadingDialog(fragment.getActivity());
        mAppsProtectionOptions = appsProtectionOptions;
        // mState and mAppContextReference are inherited from the base loader and are filled here
        // for its use.
        mState = state;
        mAppContextReference = new WeakReference<>(appContext);
    }

    @Override
    protected void onPostExecute(Map<String, List<AppInfo>> groupContent) {
        super.onPostExecute(groupContent);
        mProgressDialog.hide();

        // Looks the list up through the activity; a page left before loading finished shows
        // nothing, and opening it again loads again.
        if (!mFragment.isAdded()) return;
        mExpandableListView = mFragment.getActivity().findViewById(R.id.expandableListView);
        // The fragment keeps this same adapter instance, so its reads of the protection options
        // see the checkbox changes made in this list.
        mFragment.mAppBlackListExpandableListAdapter = mAppBlackListExpandableListAdapter = new AppBlackListExpandableListAdapter(mFragment.getActivity(), groupContent, mAppsProtectionOptions);
        mExpandableListView.setAdapter(mAppBlackListExpandableListAdapter);
        // The expand indicator spans 150 pixels from the list's left edge; for example, a list at
        // left 0 gets bounds 0 to 150.
        mExpandableListView.setIndicatorBoundsRelative(mExpandableListView.getLeft(), mExpandableListView.getLeft() + 150);
    }
}
