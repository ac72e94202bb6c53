/*
 * Holds one installed package's label, package name, version and icon, read through PackageManager
 * when it is built. Equality and hash use only the package name. As a map key, two AppInfo objects
 * for the same package therefore count as one, even when their versions or labels differ.
 */
package com.example.prototype.Service.AppListWatchdog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppInfo {
    public String app_name;
    public String package_name;
    public String version_name;
    public int version_code;
    public Drawable icon;

    public AppInfo(Context context, PackageInfo pack_info)
    {
        PackageManager pm = context.getPackageManager();
        this.app_name = pack_info.applicationInfo.loadLabel(pm).toString();
        this.package_name = pack_info.packageName;
        this.version_name = pack_info.versionName;
        this.version_code = pack_info.versionCode;
        this.icon = pack_info.applicationInfo.loadIcon(pm);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The exact-class check keeps equality symmetric with any subclass.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        AppInfo app_info = (AppInfo)obj;
        return app_info.package_name.equals(this.package_name);
    }

    @Override
    public int hashCode() {
        return this.package_name.hashCode();
    }
}
