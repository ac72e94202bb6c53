/*
 * Keeps protection settings keyed by package name, fills in defaults for newly seen packages and
 * builds a set from a block list. The map given to the first constructor is used as is, and get
 * returns that same map, so changes made through either show up here. The copy constructor copies
 * only the map and leaves the entries shared, while deepClone also copies each entry.
 */
package com.example.prototype.Service.AppsProtectionOptions;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsProtectionOptions
{
    private Map<String, AppProtectionOptions> apps_protection_options;
    
    public AppsProtectionOptions(Map<String, AppProtectionOptions> apps_protection_options) {
        this.apps_protection_options = apps_protection_options;
    }
    
    public AppsProtectionOptions() {
        apps_protection_options = new HashMap<>();
    }
    
    public AppsProtectionOptions(AppsProtectionOptions src) {
        this(new HashMap<>(src.apps_protection_options));
    }
    
    @NonNull
    public AppsProtectionOptions deepClone() {
        AppsProtectionOptions result = new AppsProtectionOptions();
        // Each entry goes through the AppProtectionOptions copy constructor, so flipping
        // block_execution on the clone leaves this object unchanged.
        for(Map.Entry<String, AppProtectionOptions> entry : apps_protection_options.entrySet()) {
            result.setProtectionOptions(entry.getKey(), new AppProtectionOptions(entry.getValue()));
        }
        return result;
    }
    
    public Map<String, AppProtectionOptions> get() { return apps_protection_options; }
    
    /**
     * Adds an unblocked default only for packages not yet present and keeps existing settings;
     * entries for packages absent from the collection remain.
     */
    public void syncPackages(@NonNull Collection<String> packages) {
        for(String p : packages) {
            if (!apps_protection_options.containsKey(p)) {
                AppProtectionOptions default_options = new AppProtectionOptions(p);
                apps_protection_options.put(p, default_options);
            }
        }
    }
    
    public void setProtectionOptions(String package_name, AppProtectionOptions protection_options) {
        apps_protection_options.put(package_name, protection_options);
    }
    
    @NonNull
    public static AppsProtectionOptions fromBlackList(@NonNull List<String> black_list) {
        AppsProtectionOptions result = new AppsProtectionOptions();
        
        Map<String, AppProtectionOptions> map = result.get();
        for(String package_name : black_list) {
            map.put(package_name, new AppProtectionOptions(package_name, true));
        }
        
        return result;
    }
}
