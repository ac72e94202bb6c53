/*
 * Holds one app's protection setting: its package name and whether launching it is blocked (false
 * unless given). It converts the setting to and from a "name:flag" string, and the copy
 * constructor gives an independent object that AppsProtectionOptions.deepClone relies on.
 */
package com.example.prototype.Service.AppsProtectionOptions;

import androidx.annotation.NonNull;

public class AppProtectionOptions
{
    public String package_name;
    public boolean block_execution;
    
    private static final boolean BLOCK_EXECUTION_DEFAULT = false;
    
    public AppProtectionOptions() {
        package_name = "";
        block_execution = BLOCK_EXECUTION_DEFAULT;
    }
    
    public AppProtectionOptions(String package_name) {
        this.package_name = package_name;
        block_execution = BLOCK_EXECUTION_DEFAULT;
    }
    
    public AppProtectionOptions(String package_name, boolean block_execution) {
        this.package_name = package_name;
        this.block_execution = block_execution;
    }
    
    public AppProtectionOptions(AppProtectionOptions src) {
        this(src.package_name, src.block_execution);
    }
    
    @NonNull
    public String toString() {
        return package_name + ":" + block_execution;
    }
    
    /**
     * Splits on ":" and reads the first two parts, so "com.app:true" gives name "com.app" with
     * blocking on. Boolean.valueOf yields true only for "true" in any case, and input without a
     * ":" throws ArrayIndexOutOfBoundsException at parts[1].
     */
    public static AppProtectionOptions fromString(String str) {
        String[] parts = str.split(":");
        AppProtectionOptions result = new AppProtectionOptions();
        result.package_name = parts[0];
        result.block_execution = Boolean.valueOf(parts[1]);
        return result;
    }
}
