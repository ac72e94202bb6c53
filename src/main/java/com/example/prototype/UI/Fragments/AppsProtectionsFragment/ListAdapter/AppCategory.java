/*
 * Holds one category's name, its apps in insertion order and a group checked flag. getApps returns
 * the live list, so the adapter reads and flags the very App objects stored here.
 */
package com.example.prototype.UI.Fragments.AppsProtectionsFragment.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppCategory {
    private List<App> mApps = new ArrayList<>();
    private String name;
    private boolean isChecked;

    AppCategory(String name)
    {
        this.name = name;
    }

    public void addApp(App app)
    {
        mApps.add(app);
    }

    public List<App> getApps() { return mApps; }

    public String getName() { return name; }
    public boolean isChecked() { return isChecked; }
    public void setChecked(boolean checked) { isChecked = checked; }
}
