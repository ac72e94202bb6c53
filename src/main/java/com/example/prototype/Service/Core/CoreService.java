/*
 * Runs the app's long-lived foreground service. It starts and stops ProxyVpnService through
 * command intents, runs app launch watchdogs that open a block screen, and shows protection status
 * in a notification. onStartCommand sets up the receiver, watchdogs, Cabinet, notification and
 * capture-state observer; the UI then binds through LocalBinder, and CoreServiceConnection sets ui
 * and finishes the setup. The presenter is held weakly, so paths that need the GUI relaunch it and
 * poll until a new bind sets ui again. vpn_revoked, need_enable_vpn and vpn_logical_status are
 * shared by the receiver thread, the watchdog callbacks and the bind, and together they decide
 * when the VPN is restarted.
 */
package com.example.prototype.Service.Core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.example.prototype.AppLaunchWatchdog;
import com.example.prototype.CaptureStateObserver;
import com.example.prototype.ProtectionAccessibilityService;
import com.example.prototype.ProtectionStatus;
import com.example.prototype.R;
import com.example.prototype.Service.AppListUpdatedCallback.AppListUpdatedCallback;
import com.example.prototype.Service.AppListUpdatedCallback.ImplAppListUpdatedCallback;
import com.example.prototype.Service.AppListWatchdog.AppListWatchdog;
import com.example.prototype.Service.AppsProtectionOptions.AppProtectionOptions;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.JsonRPC.Cabinet;
import com.example.prototype.Service.State.State;
import com.example.prototype.Service.vpn.CaptureState;
import com.example.prototype.Service.vpn.Command;
import com.example.prototype.Service.vpn.ProxyVpnService;
import com.example.prototype.StarterActivity;
import com.example.prototype.UI.Contract_UI;
import com.example.prototype.UI.Fragments.PasswordRequestFragment;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CoreService extends Service {
    private static final String TAG = "MyLog";
    //handler for receiving messages from inner vpn service
    BroadcastReceiver br;
    /**
     * Set when the system recreates the service with a null intent or when a restart broadcast
     * arrives; cleared when the START command is sent.
     */
    public boolean vpn_revoked = false;
    public WeakReference<Contract_UI.Presenter> ui;
    public Cabinet cabinet;
    private CaptureStateObserver m_capture_state_changed;
    private NotificationManager notificationManager;
    public static final int DEFAULT_NOTIFICATION_ID = 101;
    public AppListWatchdog app_list_watchdog;
    
    /**
     * Raised by the watchdog callbacks while the VPN is revoked; CoreServiceConnection starts the
     * VPN on the next bind when it is set.
     */
    public boolean need_enable_vpn = false;
    /**
     * Records what was last requested (true after startVpnService, false after stopVpnService),
     * whether or not the VPN came up; changeProtectionState uses it to skip repeated requests.
     */
    public boolean vpn_logical_status = false;
    
    public AppLaunchWatchdog blacklist_apps_launch_watchdog, vpn_revoked_critical_apps_launch_watchdog, miui_critical_apps_launch_watchdog;
    
    public static final String PARAM_STATUS = "status";
	public static final String BROADCAST_ACTION = "com.example.prototype.service_broadcast";
	
	public static final int STATUS_RESTART = 100;
	
	public static final int REQUEST_START_VPN = 1;
    
    public static final int START_OPTION_DEFAULT = 0;
    public static final int START_OPTION_CHANGE_TARIFF_PAGE_ERROR_MOBILE = 1;
    public static final int START_OPTION_CHANGE_TARIFF_PAGE_ERROR_PAID_PERIOD = 2;
    public static final int START_OPTION_APP_UPDATE_PAGE = 3;
    public static final int START_OPTION_AFTER_ACCESSIBILITY = 4;
    public static final int START_OPTION_RETURN_FROM_OVERLAY_SETTINGS = 5;
    public static final int START_OPTION_RETURN_FROM_USAGE_ACCESS_SETTINGS = 6;
    
    /**
     * Static, so it outlives service instances; it is read and changed through getStartOption and
     * setStartOption.
     */
    public static int m_start_option = START_OPTION_DEFAULT;
    /**
     * Filled by initWhiteList on a background thread.
     */
    public static Set<String> m_white_list;

    private final IBinder binder = new LocalBinder();

    private Intent block_screen_intent;

    public class LocalBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }
    /**
     * Hands Cabinet the weak presenter reference, so ui must already be set, as
     * CoreServiceConnection ensures before calling it.
     */
    public void init_cabinet() {
        cabinet.init(ui);
    }

    /**
     * Sends the START ordinal to ProxyVpnService together with the auth token and a PendingIntent
     * that opens View_UI; startVpnService calls it when VpnService.prepare reports that consent
     * already exists.
     */
    public void onStartVPNService() {
        vpn_revoked = false;
        Log.d(TAG, "onActivityResult: Starting service");
        Intent intent = new Intent(this, ProxyVpnService.class);
        intent.putExtra("COMMAND", Command.START.ordinal());
        intent.putExtra("NOTIFICATION_INTENT",
                PendingIntent.getActivity(this, 0, new Intent(this, View_UI.class), 0));
        intent.putExtra("token", cabinet.state.getToken());
        startService(intent);
    }

    private void startGUIAndWait() {
        // need wait for bindservice; a presenter that was collected needs a new page too
        if (ui == null || ui.get() == null) {
            startGUI();

            while (true) {
                Utilities.sleepCurrentThread(1000);

                if (ui != null && ui.get() != null) break;
            }
        }
    }

    public void startVpnService() {
        vpn_logical_status = true;
        Log.i(TAG, "Attempting to connect");

        // VpnService.prepare returns an Intent when the user still has to grant VPN consent and
        // null when consent is already given; the consent screen is launched from the GUI's view.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startGUIAndWait();
            // Tagged with REQUEST_START_VPN so the activity result can be matched to this request.
            ui.get().getView().startForResultActivity(intent, REQUEST_START_VPN);
        } else {
            onStartVPNService();
        }
    }

    public void stopVpnService() {
        vpn_logical_status = false;
        Log.i(TAG, "Attempting to disconnect");
        Intent intent = new Intent(this, ProxyVpnService.class);
        // Uses the same COMMAND extra as the start path, here carrying the STOP ordinal.
        intent.putExtra("COMMAND", Command.STOP.ordinal());
        startService(intent);
    }

    private void initWhiteList() {
        // The set is replaced before the reader thread fills it, so until the file is read,
        // callers may see it empty or only partly filled.
        m_white_list = new HashSet<>();
        new Thread(() -> {
            // Looks up the raw resource named "ad" by name at run time and reads it as UTF-8, one
            // entry per line; a missing resource or a read error is only logged.
            try (InputStream raw = getResources().openRawResource(getResources().getIdentifier("ad", "raw", getPackageName()));
                 BufferedReader br = new BufferedReader(new InputStreamReader(raw, "UTF8"))) {
                String line;
                while ((line=br.readLine()) != null){
                    m_white_list.add(line);
                }
            }
            catch (Exception e){
                Log.d(TAG, e.toString());
            }

        }).start();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on every start command, so the whitelist is reloaded and the receiver replaced
	    // each time the service is started.
	    initWhiteList();

        Utilities.init(this);

		// Unregistering the previous receiver first keeps repeated start commands from leaving
		// several receivers that would each restart the VPN.
		if (br != null) unregisterReceiver(br);
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                int status = intent.getIntExtra(PARAM_STATUS, 0);
                if (status == STATUS_RESTART){
                    // Stop, a 2000 ms wait, then start run on a separate thread, because onReceive
                    // runs on the main thread and startVpnService may block while waiting for the
                    // GUI.
                    new Thread(){
                        @Override
                        public void run(){
                            // While this is set, a watchdog callback raises need_enable_vpn.
                            vpn_revoked = true;
                            stopVpnService();
                            Utilities.sleepCurrentThread(2000);
                            startVpnService();
                        }
                    }.start();
                }
			}
		};
    	IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
    	// Registered as not exported, so only broadcasts from this app reach it.
    	ContextCompat.registerReceiver(this, br, intFilt, ContextCompat.RECEIVER_NOT_EXPORTED);
    	
    	recognizeVpnRevokedCase(intent);
    	
    	initLaunchedActivityIntent();
    	// The watchdogs are created only on the first start command, with the blacklist watchdog
    	// used as the check for all three; on non-MIUI devices the MIUI watchdog stays null.
    	if (blacklist_apps_launch_watchdog == null) initAppLaunchWatchdogs();


    	 notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
         Context context = getApplicationContext();
         
         // Created once, before startGUI and the observer below, both of which depend on cabinet;
         // a later start command keeps the state it holds.
         if (cabinet == null) cabinet = new Cabinet(this, context);
         
         // A null intent, as on a system restart, opens the GUI; an explicit intent opens it only
         // when it carries start_GUI set to true.
         boolean start_GUI = true;
         if (intent != null) {
             start_GUI = intent.getBooleanExtra("start_GUI", false);
         }
         
         if (start_GUI) {
             startGUI();
         }
         
         String ticker = getString(R.string.app_name);
         String title = getString(R.string.long_app_name);
         String text = getString(R.string.notification_welcome_message);
         
         // Runs on every start command; startForeground inside keeps the service in the foreground
         // under DEFAULT_NOTIFICATION_ID.
         sendNotification(ticker, title, text);
    	
         // The previous observer is removed before one tied to the current cabinet state is added,
         // so repeated start commands leave a single registration.
         CaptureState.getInstance().deleteObserver(m_capture_state_changed);
         m_capture_state_changed = new CaptureStateObserver(cabinet.state, this);
         CaptureState.getInstance().addObserver(m_capture_state_changed);
         // START_STICKY has the system recreate the killed service with a null intent, which
         // recognizeVpnRevokedCase reads as a revoked VPN.
         return START_STICKY;
	}

    private void recognizeVpnRevokedCase(Intent intent) {
        if (intent == null) {
            vpn_revoked = true;
        }
    }
	
	public void initAppLaunchWatchdogs() {
        initBlacklistAppsLaunchWatchdog();
        initVpnRevokedCriticalAppsLaunchWatchdog();
        initMiuiCriticalAppsLaunchWatchdog();
    }
	
	/**
	 * Only records that the VPN must come back; the restart itself happens in
	 * CoreServiceConnection on the next bind.
	 */
	private void updateFlagNeedEnableVPN() {
            if (vpn_revoked) {
                need_enable_vpn = true;
            }
    }
	
	private void initLaunchedActivityIntent() {
        // Rebuilt on every start command; the watchdog callbacks launch it to show the
        // PasswordRequestFragment block screen with reason UNLOCK_SYSTEM_SETTINGS.
        block_screen_intent = Utilities.prepareExplicitIntent(StarterActivity.class);
        block_screen_intent.putExtra("block_reason_id", PasswordRequestFragment.BlockReasonId.UNLOCK_SYSTEM_SETTINGS);
    }

    /* Black list management. */
    public List<String> getBlackListApps() {
        List<String> result = new ArrayList<>();

        // Collects the packages whose block_execution is true from the current state; the order
        // follows the state map's iteration.
        AppsProtectionOptions options = cabinet.state.getAppsProtectionOptions();
        for(AppProtectionOptions item : options.get().values()) {
            if (item.block_execution) {
                result.add(item.package_name);
            }
        }

        return result;
    }

    public List<String> getBlockedAppsByDefault() {
        // Builds a new list on each call, so callers may modify it.
        List<String> result = new ArrayList<>();
        result.add("com.android.settings");
        result.add("com.android.development");
        
        return result;
    }
    
    private void initBlacklistAppsLaunchWatchdog() {
        // Starts with no packages; Cabinet supplies them through setPackageNames, and
        // configureAppLaunchWatchdog toggles it with protection.
        String[] blocked_packages = { };
        
        // Opens the block screen and, if the VPN was revoked, marks it to be re-enabled on the
        // next bind.
        Runnable callback = () -> {
            startActivity(block_screen_intent);
            updateFlagNeedEnableVPN();
        };
        
        blacklist_apps_launch_watchdog = new AppLaunchWatchdog(this, blocked_packages, AppLaunchWatchdog.MODE_LISTED, callback);
        blacklist_apps_launch_watchdog.start();
    }
    
    private void initVpnRevokedCriticalAppsLaunchWatchdog() {
        // This app, the VPN consent dialog and the system UI are passed with MODE_NOT_LISTED, the
        // opposite mode to the blacklist watchdog, and trigger the same block-screen action.
        String[] non_blocked_packages = { "com.example.prototype", "com.android.vpndialogs", "com.android.systemui"};
        
        Runnable callback = () -> {
                startActivity(block_screen_intent);
                updateFlagNeedEnableVPN();
        };
        
        vpn_revoked_critical_apps_launch_watchdog = new AppLaunchWatchdog(this, non_blocked_packages, AppLaunchWatchdog.MODE_NOT_LISTED, callback);
        vpn_revoked_critical_apps_launch_watchdog.start();
    }
    
    private void initMiuiCriticalAppsLaunchWatchdog() {
        // On other systems this returns early and leaves miui_critical_apps_launch_watchdog null.
        if (!Utilities.isMiUi()) return;
        
        String[] blocked_packages = { "com.android.systemui" };
        
        Runnable callback = () -> {
            // Acts only while the GUI task is flagged as running, a flag set on bind and cleared
            // in onTaskRemoved; it needs ui to hold a live presenter whose view is a View_UI.
            if (cabinet.state.getGUITaskIsRunningFlag()) {
                Utilities.showHomeScreen();
                
                // Clear recent tasks
                View_UI presenter_view = (View_UI) ui.get().getView();
                presenter_view.finishAndRemoveTask();
            }     
        };
        
        miui_critical_apps_launch_watchdog = new AppLaunchWatchdog(this, blocked_packages, AppLaunchWatchdog.MODE_LISTED, callback);
        miui_critical_apps_launch_watchdog.start();
    }
    
    public void initAppListWatchdog() {
        Context app_context = getApplicationContext();
        State state = cabinet.state;
        // ui must hold a live presenter here, so CoreServiceConnection calls this only after
        // assigning ui.
        Contract_UI.View view_ui = ui.get().getView();
        AppListUpdatedCallback callback = new ImplAppListUpdatedCallback(state, view_ui);
        
        // Each bind brings a new view, so the watchdog of an earlier bind stops receiving.
        if (app_list_watchdog != null) unregisterReceiver(app_list_watchdog);
        app_list_watchdog = new AppListWatchdog(callback, true);
        app_list_watchdog.init(app_context);

        // Installed-app changes reach the watchdog through these package broadcasts.
        IntentFilter package_filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        package_filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        package_filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI as their data, so without this scheme the filter
        // would match none of them.
        package_filter.addDataScheme("package");
        registerReceiver(app_list_watchdog, package_filter);
    }
    
    private void startGUI() {
        Intent activity = new Intent(this, View_UI.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is required to start an activity from a service; CLEAR_TOP reuses an existing
        // View_UI in the task by clearing the activities above it.
        activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what onStartCommand and initAppListWatchdog set up: both receivers, the
        // capture-state observer, Cabinet's API timer and the notification.
        if (br != null) unregisterReceiver(br);
        if (app_list_watchdog != null) unregisterReceiver(app_list_watchdog);
        CaptureState.getInstance().deleteObserver(m_capture_state_changed);
        if (cabinet != null) cabinet.stopApiTimer();
         if (notificationManager!= null)
            notificationManager.cancel(DEFAULT_NOTIFICATION_ID);
        stopSelf();
    }

    public IBinder onBind(Intent intent) {
        // Local binding only: LocalBinder hands bound clients this instance directly.
        return binder;
    }
    
    private void sendNotification(String ticker, String title, String text) {
        String id = getString(R.string.app_name);
        // the check for the notification manager is for later API versions only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel mChannel = notificationManager.getNotificationChannel(id);
            if (mChannel == null){
                CharSequence name = getString(R.string.app_name);
                mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        Intent intent = new Intent(this, View_UI.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Resources res = getResources();
        Bitmap large_icon_src = BitmapFactory.decodeResource(res, R.drawable.notification_logo);
        // Scales the logo to the platform's large-icon size in pixels.
        int width = (int)res.getDimension(android.R.dimen.notification_large_icon_width);
        int height = (int)res.getDimension(android.R.dimen.notification_large_icon_height);
        Bitmap large_icon = Bitmap.createScaledBitmap(large_icon_src, width, height, false);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        builder.setContentIntent(contentIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.tray_protection_enable)
                .setLargeIcon(large_icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // Makes this a foreground service; showNotificationStatus later passes the same id, 101,
        // to Utilities.showNotification.
        startForeground(DEFAULT_NOTIFICATION_ID, notification);
    }
    
    public static int getStartOption() { return m_start_option; }
    public static void setStartOption(int start_option) { m_start_option = start_option; }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears the flag that the MIUI watchdog callback checks, once the GUI task is swiped
        // away.
        if (cabinet != null && cabinet.state != null) cabinet.state.setGUITaskIsRunningFlag(false);
        super.onTaskRemoved(rootIntent);
    }
    
    public CaptureStateObserver getCaptureStateChangedObserver() { return m_capture_state_changed; }
    
    public void showNotificationStatus(boolean enabled, ProtectionStatus status, boolean authorized) {
        int id = DEFAULT_NOTIFICATION_ID;
        
        // ongoing stays false in every branch. For example, with authorized true, status
        // BAD_TARIFF and enabled true, the first if sets the disabled icon and title, and the
        // switch has no BAD_TARIFF case, so those values stay.
        boolean ongoing = false;
        int small_icon_id = 0;
        String content_title = "";
        String content_text = "";
        
        if (authorized) {
            if(status == ProtectionStatus.BAD_TARIFF) {
                small_icon_id = R.drawable.tray_protection_disable;
                content_title = getString(R.string.protection_status_disabled);
            }
            
            
            // DEVICE_LIMIT overrides any earlier choice, whether protection is enabled or not.
            if(status == ProtectionStatus.DEVICE_LIMIT) {
                small_icon_id = R.drawable.tray_protection_disable;
                content_title = getString(R.string.protection_status_device_limit);
            } else if (enabled) {
                switch(status) {
                    case OK:
                        small_icon_id = R.drawable.tray_protection_enable;
                        content_title = getString(R.string.protection_status_ok);
                        break;
                    case VPN_REVOKED:
                        small_icon_id = R.drawable.tray_protection_disable;
                        content_title = getString(R.string.protection_status_vpn_revoked);
                        break;
                    case NO_INTERNET:
                        small_icon_id = R.drawable.tray_protection_no_internet;
                        content_title = getString(R.string.protection_status_no_internet);
                        break;
                    case LOADING:
                        // LOADING returns before showNotification, leaving the current
                        // notification unchanged.
                        return;
                }
            } else {
                small_icon_id = R.drawable.tray_protection_disable;
                content_title = getString(R.string.protection_status_disabled);
            }
        } else {
            // Users who are not authorized see the same welcome text that sendNotification shows.
            small_icon_id = R.drawable.tray_protection_enable;
            content_title = getString(R.string.long_app_name);
            content_text = getString(R.string.notification_welcome_message);
        }
        
        Utilities.showNotification(id, ongoing, small_icon_id, content_title, content_text);
    }
    
    public void updateProtectionState() {
        boolean enabled = cabinet.state.getProtectState();
        
        // The stored state reaches the UI only while a presenter is alive; otherwise nothing is
        // pushed.
        if (ui != null && ui.get() != null) {
            ui.get().setProtectionState(enabled, cabinet.state.getProtectionStatus());
        }
    }
    public void changeProtectionState(boolean enabled, boolean check_vpn_logical_status) {
        // The state, the watchdog and the accessibility service are always updated. With
        // check_vpn_logical_status false the VPN is always started or stopped; with true, the VPN
        // request is skipped when vpn_logical_status already matches, so enabled true while it is
        // already true leaves the VPN alone.
        cabinet.state.setProtectState(enabled);

        configureAppLaunchWatchdog(enabled);
        ProtectionAccessibilityService.setEnabled(enabled);
        
        if (enabled) {
            // VPN logical status prevents from VPN starting twice
            if (!check_vpn_logical_status || !vpn_logical_status) {
                // Requires that onStartCommand has run, since the observer is created there.
                getCaptureStateChangedObserver().setPause(3000);
                startVpnService();
            }
        } else {
            if (!check_vpn_logical_status || vpn_logical_status) {
                stopVpnService();
            }
        }
    }
    
    public void configureAppLaunchWatchdog(boolean enabled) {
        // Only the blacklist watchdog, reached through cabinet.core, is toggled; the other
        // watchdogs keep running.
        cabinet.core.blacklist_apps_launch_watchdog.setEnabled(enabled);
    }
}
