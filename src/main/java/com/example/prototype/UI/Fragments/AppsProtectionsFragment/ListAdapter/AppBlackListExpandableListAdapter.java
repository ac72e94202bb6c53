/*
 * Turns a map of category name to app list into a two-level checkbox list, where each group row is
 * a category and each child row is an app. The constructor copies the map into AppCategory and App
 * objects and seeds each app's checked flag from the shared protection options. The child and
 * group click listeners update those model flags, write the value into block_execution for
 * packages present in the options, and call notifyDataSetChanged so rows are rebound. getGroupView
 * derives the group checkbox from how many children are checked.
 */
package com.example.prototype.UI.Fragments.AppsProtectionsFragment.ListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.prototype.AppsCategories.GroupCheckBox;
import com.example.prototype.R;
import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppBlackListExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Categories are kept in the map's iteration order; group positions index this list and child
     * positions index each category's app list.
     */
    private List<AppCategory> mAppCategories = new ArrayList<>();

    /**
     * Shared with the caller and changed in place by the click listeners; getAppsProtectionOptions
     * returns this same object.
     */
    AppsProtectionOptions mAppsProtectionOptions;

    public AppBlackListExpandableListAdapter(Context context, Map<String, List<AppInfo>> expandableListDetail, AppsProtectionOptions appsProtectionOptions)
    {
        this.context = context;
        for(Map.Entry<String, List<AppInfo>> groupContent: expandableListDetail.entrySet())
        {
            AppCategory category = new AppCategory(groupContent.getKey());
            for(AppInfo appInfo: groupContent.getValue())
            {
                App newApp = new App(appInfo);

                // An app with no options entry stays unchecked; for example, a package missing
                // from the options map shows an empty box, and its clicks are never written back.
                if (appsProtectionOptions.get().containsKey(appInfo.package_name))
                    newApp.setChecked(appsProtectionOptions.get().get(appInfo.package_name).block_execution);

                category.addApp(newApp);
            }

            mAppCategories.add(category);
        }

        mAppsProtectionOptions = appsProtectionOptions;
    }

    public AppsProtectionOptions getAppsProtectionOptions() { return mAppsProtectionOptions; }

    @Override
    public String getChild(int listPosition, int expandedListPosition) {
        return mAppCategories.get(listPosition).getApps().get(expandedListPosition).getName();
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // A child id is only the position within its group, so ids repeat across groups, and
        // hasStableIds returns false.
        return expandedListPosition;
    }

    private ViewHolderChild createViewHolderChild(View convertView)
    {
        ViewHolderChild viewHolderChild = new ViewHolderChild();
        viewHolderChild.tvSubCategoryName = convertView.findViewById(R.id.tvSubCategoryName);
        viewHolderChild.cbSubCategory = convertView.findViewById(R.id.cbSubCategory);
        viewHolderChild.ivApp = convertView.findViewById(R.id.change_me);
        return viewHolderChild;
    }

    @Override
    public View getChildView(final int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String expandedListText = getChild(listPosition, expandedListPosition);
        ViewHolderChild viewHolderChild;
        // A recycled row reuses the ViewHolderChild stored in its tag instead of searching the
        // layout again.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item, null);

            viewHolderChild = createViewHolderChild(convertView);

            convertView.setTag(viewHolderChild);
        } else {
            viewHolderChild = (ViewHolderChild) convertView.getTag();
        }
        // The checkbox is set from the model on every bind, because a recycled row still shows the
        // previous app's state.
        boolean isCheckedChild = mAppCategories.get(listPosition).getApps().get(expandedListPosition).isChecked();
        viewHolderChild.cbSubCategory.setChecked(isCheckedChild);
        notifyDataSetChanged();

        viewHolderChild.tvSubCategoryName.setText(expandedListText);
        viewHolderChild.ivApp.setImageDrawable(mAppCategories.get(listPosition).getApps().get(expandedListPosition).getAppIcon());

        final ViewHolderChild child = viewHolderChild;

        // Each bind installs a new listener, so the captured positions always match the app now
        // shown in this row.
        viewHolderChild.cbSubCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppCategories.get(listPosition).getApps().get(expandedListPosition).setChecked(child.cbSubCategory.isChecked());
                // Only packages already in the options map are written; the model flag above
                // changes either way.
                if (mAppsProtectionOptions.get().containsKey(mAppCategories.get(listPosition).getApps().get(expandedListPosition).getPackageName()))
                    mAppsProtectionOptions.get().get(mAppCategories.get(listPosition).getApps().get(expandedListPosition).getPackageName()).block_execution = child.cbSubCategory.isChecked();

                int countChildrenChecked = countCheckedChildren();
                // The group becomes checked only when every app in it is checked; 3 of 3 gives
                // true and 2 of 3 gives false, and getGroupView then shows the partial state for 2
                // of 3.
                boolean needToCheckGroup = countChildrenChecked == mAppCategories.get(listPosition).getApps().size();

                mAppCategories.get(listPosition).setChecked(needToCheckGroup);

                // Rebinding refreshes the group row, so its checkbox reflects the new count.
                notifyDataSetChanged();
            }

            private int countCheckedChildren()
            {
                int checkedCount = 0;
                for (App el: mAppCategories.get(listPosition).getApps())
                    if (el.isChecked())
                        ++checkedCount;
                return checkedCount;
            }
        });
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return this.mAppCategories.get(listPosition).getApps().size();
    }

    @Override
    public String getGroup(int listPosition) {
        return mAppCategories.get(listPosition).getName();
    }

    @Override
    public int getGroupCount() {
        return this.mAppCategories.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    private ViewHolderParent createViewHolderParent(View convertView)
    {
        ViewHolderParent viewHolderParent = new ViewHolderParent();
        viewHolderParent.tvMainCategoryName = convertView.findViewById(R.id.tvMainCategoryName);
        viewHolderParent.cbMainCategory = convertView.findViewById(R.id.cbMainCategory);
        viewHolderParent.ivCategory = convertView.findViewById(R.id.ivCategory);
        return viewHolderParent;
    }

    @Override
    public View getGroupView(final int listPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String listTitle = getGroup(listPosition);

        ViewHolderParent viewHolderParent;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_group, null);
            viewHolderParent = createViewHolderParent(convertView);
            convertView.setTag(viewHolderParent);
        } else {
            viewHolderParent = (ViewHolderParent) convertView.getTag();
        }

        // The stored category flag is applied first, and the value derived from the children below
        // then replaces it.
        viewHolderParent.cbMainCategory.setChecked(mAppCategories.get(listPosition).isChecked());
        int countChildrenChecked = 0;

        for (App branch : mAppCategories.get(listPosition).getApps())
            if (branch.isChecked())
                countChildrenChecked++;

        // An empty category counts 0 checked and takes this first branch, so it shows unchecked
        // rather than fully checked.
        if (countChildrenChecked == 0)
            viewHolderParent.cbMainCategory.setChecked(false);
        else if (countChildrenChecked == mAppCategories.get(listPosition).getApps().size())
            viewHolderParent.cbMainCategory.setChecked(true);
        else if (countChildrenChecked > 0)
            viewHolderParent.cbMainCategory.setMiddleState();

        notifyDataSetChanged();

        final ViewHolderParent parent1 = viewHolderParent;

        // Clicking the group pushes its new state down to every app in it and to each of their
        // existing options entries; for example, checking a group of 4 marks all 4 apps.
        viewHolderParent.cbMainCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked() is read after the click has toggled the box, so it holds the state
                // the user chose.
                boolean isChecked = parent1.cbMainCategory.isChecked();
                mAppCategories.get(listPosition).setChecked(isChecked);
                for (int i = 0; i < mAppCategories.get(listPosition).getApps().size(); i++) {
                    mAppCategories.get(listPosition).getApps().get(i).setChecked(isChecked);
                    if (mAppsProtectionOptions.get().containsKey(mAppCategories.get(listPosition).getApps().get(i).getPackageName()))
                        mAppsProtectionOptions.get().get(mAppCategories.get(listPosition).getApps().get(i).getPackageName()).block_execution = isChecked;
                }
                notifyDataSetChanged();

            }
        });

        viewHolderParent.tvMainCategoryName.setText(listTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    /**
     * Caches a child row's views; the holder is stored in the row's tag.
     */
    private class ViewHolderChild{
        TextView tvSubCategoryName;
        CheckBox cbSubCategory;
        ImageView ivApp;
    }

    /**
     * Caches a group row's views; cbMainCategory is a GroupCheckBox so that it can take the middle
     * state besides checked and unchecked.
     */
    private class ViewHolderParent{
        TextView tvMainCategoryName;
        GroupCheckBox cbMainCategory;
        ImageView ivCategory;
    }
}
