/*
 * Builds one row per entry of the app map, pairing the app's info with its protection options from
 * a deep clone, and sorts the rows by app name. getView binds the name, icon and checkbox of a
 * row. The adapter is also the listener of every checkbox: a toggle finds its row through the
 * position stored in the checkbox tag and writes block_execution into that row's options.
 * getAppsProtectionOptions collects those same option objects into a new map keyed by package
 * name.
 */
package com.example.prototype.UI.Misc.AppProtectionList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.prototype.R;
import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppProtectionOptions;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists every installed app with a checkbox that edits a private copy of its protection options;
 * getAppsProtectionOptions returns the edited copy.
 */
public class AppProtectionListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
{
    // ***** CONSTRUCTOR *****
    public AppProtectionListAdapter(Context context, Map<String, AppInfo> apps_info, AppsProtectionOptions apps_protection_options)
    {
        initAdapterData(apps_info, apps_protection_options);
        layout_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ***** METHODS *****
    private void initAdapterData(Map<String, AppInfo> apps_info, AppsProtectionOptions apps_protection_options)
    {
        // Cloned so that checkbox edits do not touch the caller's options until they are read
        // back through getAppsProtectionOptions.
        AppsProtectionOptions options = apps_protection_options.deepClone();
        this.adapter_data = new ArrayList<>();
        Map<String, AppProtectionOptions> options_map = options.get();
        for (HashMap.Entry<String, AppInfo> entry : apps_info.entrySet())
        {
            AppInfo app_info = entry.getValue();
            // The options are looked up by the app map's key, so both maps need to use the same
            // keys for a row to get its options.
            AppProtectionOptions app_options = options_map.get(entry.getKey());
            Pair<AppInfo, AppProtectionOptions> item = new Pair<>(app_info, app_options);
            this.adapter_data.add(item);
        }

        // sort the data
        Collections.sort(adapter_data, new Comparator<Pair<AppInfo, AppProtectionOptions>>()
        {
            @Override
            public int compare(Pair<AppInfo, AppProtectionOptions> appInfo1, Pair<AppInfo, AppProtectionOptions> appInfo2)
            {
                return appInfo1.first.app_name.compareTo(appInfo2.first.app_name);
            }
        });
    }

    @Override
    public int getCount()
    {
        return (adapter_data.size());
    }

    @Override
    public Object getItem(int position)
    {
        return (adapter_data.get(position));
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it names a row only for as long as the sorted list stays
        // the same.
        return (position);
    }

    @Override
    public View getView(int position, View convert_view, ViewGroup parent)
    {
        View view = initView(convert_view, parent);
        configureAppNameTV(view, position);
        configureAppProtectionCB(view, position);
        addAppIconToView(view, position);

        return (view);
    }
    private View initView(View convert_view, ViewGroup parent)
    {
        View view = convert_view;
        // A recycled row is reused as it is, and every child view is rebound below, so leftover
        // values from its previous position are overwritten.
        if (view == null)
        {
            // attachToRoot is false because the list view attaches the returned row itself.
            view = layout_inflater.inflate(R.layout.app_protection_list_item, parent, false);
        }

        return (view);
    }
    private void addAppIconToView(View view, int position)
    {
        ImageView appIconView = view.findViewById(R.id.app_protection_list_item_iv);
        Drawable appIcon = adapter_data.get(position).first.icon;
        appIconView.setImageDrawable(appIcon);
    }
    private void configureAppNameTV(View view, int position)
    {
        TextView app_name_tv = view.findViewById(R.id.app_protection_list_item_pretty_app_name_tv);
        String app_name = adapter_data.get(position).first.app_name;
        app_name_tv.setText(app_name);
    }

    private void configureAppProtectionCB(View view, int position)
    {
        CheckBox app_protection_cb = view.findViewById(R.id.app_protection_list_item_checkbox);
        // The tag and listener are set before setChecked because setChecked on a recycled row
        // fires the listener. With the new position already in the tag, that callback writes the
        // row's own value back to its own options. In the reverse order it would copy this row's
        // state into the options of the row the view last showed.
        app_protection_cb.setTag(position);
        app_protection_cb.setOnCheckedChangeListener(this);
        boolean need_block = adapter_data.get(position).second.block_execution;
        app_protection_cb.setChecked(need_block);
    }

    public AppsProtectionOptions getAppsProtectionOptions()
    {
        // Only options that are paired with a listed app end up in the result. Two rows with the
        // same package_name keep only the last one.
        Map<String, AppProtectionOptions> result = new HashMap<>();
        for (Pair<AppInfo, AppProtectionOptions> item : adapter_data)
        {
            result.put(item.second.package_name, item.second);
        }

        return new AppsProtectionOptions(result);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The tag holds the Integer position set in configureAppProtectionCB, so the cast unboxes
        // it back to a list index.
        AppProtectionOptions options = adapter_data.get((int)buttonView.getTag()).second;
        options.block_execution = isChecked;
    }

    // ***** FIELDS *****
    private List<Pair<AppInfo, AppProtectionOptions>> adapter_data;
    private LayoutInflater layout_inflater;
}
