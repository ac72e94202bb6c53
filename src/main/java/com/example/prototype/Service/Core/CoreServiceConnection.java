/*
 * Links a bound UI to CoreService. On connection it gives the service the presenter, initializes
 * the presenter with the service's Cabinet and the reason the activity was opened, then finishes
 * the service setup that needs a live GUI. Disconnection does nothing, so the service keeps its
 * last weak presenter reference.
 */
package com.example.prototype.Service.Core;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import com.example.prototype.UI.Contract_UI;
import com.example.prototype.UI.Fragments.PasswordRequestFragment;

import java.lang.ref.WeakReference;

public class CoreServiceConnection implements ServiceConnection {
        
    private final FragmentActivity m_activity;
    private final Contract_UI.View m_view;
    private final Contract_UI.Presenter m_presenter;
    
    public CoreServiceConnection(FragmentActivity activity, Contract_UI.View view, Contract_UI.Presenter presenter) {
        m_activity = activity;
        m_view = view;
        m_presenter = presenter;
    }
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        CoreService.LocalBinder binder = (CoreService.LocalBinder) service;
        CoreService core_service = binder.getService();
        
        // This must come first: init_cabinet, startVpnService and initAppListWatchdog all read ui,
        // and setting it ends any waiting startGUIAndWait loop.
        core_service.ui = new WeakReference<>(m_presenter);
        
        Intent intent = m_activity.getIntent();
        PasswordRequestFragment.BlockReasonId block_reason_id = (PasswordRequestFragment.BlockReasonId) intent.getSerializableExtra("block_reason_id");
        // Activities opened without a reason, such as a normal launch, default to
        // UNLOCK_SELF_SETTINGS; watchdog launches carry UNLOCK_SYSTEM_SETTINGS.
        if (block_reason_id == null) {
            block_reason_id = PasswordRequestFragment.BlockReasonId.UNLOCK_SELF_SETTINGS;
        }
        
        m_presenter.init(m_view, core_service.cabinet, block_reason_id);
        core_service.init_cabinet();

        // Restarts a VPN that a watchdog flagged while it was revoked; the flag is not cleared
        // here.
        if (core_service.need_enable_vpn) {
            core_service.startVpnService();
        }
        
        core_service.cabinet.state.setGUITaskIsRunningFlag(true);
        
        core_service.initAppListWatchdog();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) { }
    
}
