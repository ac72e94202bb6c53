package com.example.prototype;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver named in the manifest; its policies are in xml/device_admin.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
