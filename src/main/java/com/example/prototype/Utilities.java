package com.example.prototype;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.security.KeyChain;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.JsonRPC.JsonRPCCredentials;
import com.example.prototype.UI.BrowserActivity;
import com.example.prototype.UI.DownloadFileThread;
import com.example.prototype.UI.View_UI;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

/**
 * Static helpers shared by the service and the UI. init must be called (by CoreService) before
 * any other member.
 */
public final class Utilities {
    private static final String TAG = "Utilities";

    /**
     * Set only by init. The application context is held rather than an activity, so no activity is
     * kept alive.
     */
    private static CoreService m_service;
    private static Context m_context;

    private Utilities() { }

    /**
     * Keeps the service and its application context. The service's cabinet is assigned after
     * this call, so it is read from the service when needed.
     */
    public static void init(CoreService service) {
        m_service = service;
        m_context = service.getApplicationContext();
    }

    public static Resources getResource() {
        return m_context.getResources();
    }

    public static void sleepCurrentThread(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Log.d(TAG, e.toString());
        }
    }

    /* Intents and activities. */

    /**
     * An explicit intent for the given component, started in a new task.
     */
    public static Intent prepareExplicitIntent(Class<?> cls) {
        Intent intent = new Intent(m_context, cls);
        // NEW_TASK is required to start an activity from a non-activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens View_UI in a new task. Only called while CoreService runs, so no new start command is
     * sent: one would build another Cabinet, whose checks could open the app again.
     */
    public static void startMyself() {
        m_context.startActivity(prepareExplicitIntent(View_UI.class));
    }

    public static void showHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
    }

    /**
     * Shows a toast; safe to call from any thread, as it is posted to the main looper.
     */
    public static void showMessage(String message) {
        // A Toast must be created on a looper thread, so this posts to the main looper from any
        // caller.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(m_context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Posts a notification on the channel CoreService created (its id is app_name).
     */
    public static void showNotification(int id, boolean ongoing, int small_icon, String title, String text) {
        // On Android O and later, a notification on a channel that does not exist is not shown.
        String channel_id = m_context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, channel_id);
        builder.setOngoing(ongoing)
                .setSmallIcon(small_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis());

        NotificationManager notification_manager =
                (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same id replaces the earlier notification.
        notification_manager.notify(id, builder.build());
    }

    /**
     * Opens the url in BrowserActivity; a trusted url also gets the stored account credentials.
     */
    public static void launchUrlInMyBrowser(String url, boolean trusted) {
        Intent intent = prepareExplicitIntent(BrowserActivity.class);
        intent.putExtra(BrowserActivity.URL_KEY_LITERAL, url);
        if (trusted) {
            // Requires the service's cabinet to be assigned. Null credential fields are passed on
            // as null extras.
            JsonRPCCredentials credentials = m_service.cabinet.state.getCredentials();
            intent.putExtra(BrowserActivity.CREDENTIALS_USERNAME_KEY_LITERAL, credentials.username);
            intent.putExtra(BrowserActivity.CREDENTIALS_PASSWORD_KEY_LITERAL, credentials.password);
        }
        m_context.startActivity(intent);
    }

    public static void uninstallMyself() {
        // Opens the system uninstall prompt; the user must confirm.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + m_context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
    }

    /* Display and text. */

    public static int dpToPx(int dp) {
        float density = m_context.getResources().getDisplayMetrics().density;
        // Example: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * density);
    }

    /**
     * The display size in dp.
     */
    public static Point getDisplaySize() {
        DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();
        // Truncates: 1080 px at density 2.75 is 392.7, which becomes 392 dp.
        return new Point((int) (metrics.widthPixels / metrics.density),
                (int) (metrics.heightPixels / metrics.density));
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // The flag form exists from N; older versions have only the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * The text of the raw resource with the given name; "" when it cannot be read.
     */
    public static String readResource(String name) {
        try {
            // getIdentifier returns 0 for an unknown name. openRawResource then throws, and the
            // result is "".
            int id = m_context.getResources().getIdentifier(name, "raw", m_context.getPackageName());
            try (InputStream in = m_context.getResources().openRawResource(id)) {
                // Decoded as UTF-8 regardless of the default charset.
                return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return "";
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, a new unattached view stands in; its window token is null.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /* Network. */

    /**
     * The first non-loopback IPv4 address of the device; "" when there is none.
     */
    public static String getLocalIPAddress() {
        try {
            // The first match in the system's order of interfaces wins.
            for (NetworkInterface network_interface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(network_interface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public static boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network_info = cm.getActiveNetworkInfo();
        // Only a connected network counts, not one that is still connecting.
        return network_info != null && network_info.isConnected();
    }

    /**
     * Downloads url to dir/name, or to the app's files dir when dir is null, then runs the
     * callback on the main thread.
     */
    @SuppressWarnings("deprecation")
    public static void downloadFile(String url, File dir, String name, Callback callback) {
        // The pool executor lets downloads run in parallel instead of on AsyncTask's default
        // serial executor.
        new DownloadFileThread(url, dir, name, m_context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* Version and vendor. */

    /**
     * True when the own versionCode is at least minimal.
     */
    @SuppressWarnings("deprecation")
    public static boolean isActual(int minimal) {
        try {
            PackageInfo info = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            return info.versionCode >= minimal;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.toString());
            // If the own package cannot be found, the app counts as current.
            return true;
        }
    }

    public static boolean isMiUi() {
        // The manufacturer string is compared ignoring case.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isZenUI() {
        return "asus".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /* Certificate. */

    /**
     * Opens the system installer for the certificate file at path.
     */
    public static void installCertificate(String path) {
        try (InputStream in = new FileInputStream(path)) {
            Intent intent = KeyChain.createInstallIntent();
            // The installer receives the certificate bytes, not the path.
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, IOUtils.toByteArray(in));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.startActivity(intent);
        } catch (IOException e) {
            // A missing or unreadable file only logs; the installer is not opened.
            Log.d(TAG, e.toString());
        }
    }

    /**
     * True when the certificate downloaded to the app's files dir is in the AndroidCAStore;
     * false on any failure (including no downloaded file).
     */
    public static boolean hasCertificateInstalled() {
        File file = new File(m_context.getFilesDir(), m_context.getString(R.string.certificate_filename));
        try (InputStream in = new FileInputStream(file)) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            KeyStore key_store = KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore must be loaded with null arguments before it can be queried.
            key_store.load(null, null);
            // The alias is non-null when this exact certificate is among the system or user CAs.
            return key_store.getCertificateAlias(certificate) != null;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return false;
        }
    }

    /* Permission checks. */

    public static boolean hasAdminDevicePermission() {
        DevicePolicyManager dpm = (DevicePolicyManager) m_context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(new ComponentName(m_context, AdminReceiver.class));
    }

    public static boolean hasOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The overlay permission exists only from M; earlier versions grant it at install.
            return Settings.canDrawOverlays(activity);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public static boolean hasUsagePermission() {
        AppOpsManager app_ops = (AppOpsManager) m_context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts. MODE_DEFAULT, where the user never chose, counts as not
        // granted.
        int mode = app_ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), m_context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasVPNPermission() {
        // prepare returns null once the user has consented; otherwise it returns the consent
        // intent.
        return VpnService.prepare(m_context) == null;
    }

    /**
     * True when ProtectionAccessibilityService is in the system's list of enabled accessibility
     * services.
     */
    public static boolean hasAccessibilityServiceEnabled() {
        String enabled_services = Settings.Secure.getString(m_context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is null when no accessibility service is enabled.
        if (enabled_services == null) return false;

        ComponentName own = new ComponentName(m_context, ProtectionAccessibilityService.class);
        // Entries are ':'-separated, each in the full or the short flattened form.
        for (String entry : enabled_services.split(":")) {
            // unflattenFromString accepts both the "pkg/.Cls" short form and the full form. A
            // malformed entry gives null, which never equals own.
            if (own.equals(ComponentName.unflattenFromString(entry))) return true;
        }
        return false;
    }

    /**
     * Before Android M there are no battery optimizations to ignore, so the option counts as set.
     */
    public static boolean hasIgnoreBatteryOptimizationsOption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(m_context.getPackageName());
        }
        return true;
    }

    /**
     * No API tells whether the vendor autostart permission is granted.
     */
    public static boolean hasAutostartPermission() {
        // Always false, so this check never counts the autostart step as done.
        return false;
    }

    /* Settings launchers. */

    public static void launchDeviceAdminPermissionSettings(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(m_context, AdminReceiver.class));
        // The result comes back to the activity's onActivityResult with REQUEST_DEVICE_ADMIN.
        activity.startActivityForResult(intent, View_UI.REQUEST_DEVICE_ADMIN);
    }

    public static void launchOverlayPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // The package Uri opens this app's own entry in the overlay settings.
        activity.startActivity(intent);
    }

    public static void launchUsagePermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
    }

    public static void launchAccessibilitySettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // The request code lets onActivityResult recognise the return from accessibility settings.
        activity.startActivityForResult(intent, View_UI.REQUEST_ACCESSIBILITY_SERVICE);
    }

    public static void launchAutoStartSettingsOnMIUI() {
        Intent intent = new Intent();
        // Names a vendor component. startActivity throws ActivityNotFoundException where that
        // component does not exist.
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
    }

    public static void launchAutoStartSettingsOnZenUI() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.asus.mobilemanager",
                "com.asus.mobilemanager.autostart.AutoStartActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
    }

    public static void launchIgnoreBatteryOptimizationsSettingsOnMIUI() {
        // Asks in a system dialog instead of opening the settings list. The action exists from M.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + m_context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
    }
}
