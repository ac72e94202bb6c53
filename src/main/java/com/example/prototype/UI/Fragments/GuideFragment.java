/*
 * Runs a setup guide that shows one screen for each missing permission or setting, in an order
 * built when the view is created. onCreateView builds a list of TypeId values, either the
 * certificate alone when setOption chose CERTIFICATE or every missing item, and keeps an iterator
 * over it, optionally starting at the "start_with" argument. showNextScreen advances that iterator
 * on a timer and calls configure on the UI thread, which fills the shared views with the texts,
 * images and hand-pointer position of that screen. The OK handler opens the matching system page
 * and usually schedules the next screen; for overlay and usage access it also polls until the
 * permission is granted. setOption must be called before the view is created, because the list is
 * built only once.
 */
package com.example.prototype.UI.Fragments;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.prototype.R;
import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.Utils.Predicate;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuideFragment extends Fragment {

    /**
     * The order of these constants does not set the order of screens; getAllDisabledPerms decides
     * that.
     */
    public enum TypeId {
        CERTIFICATE,
        DEVICE_ADMIN,
        OVERLAY,
        PACKAGE_USAGE_STATS,
        VPN,
        ACCESSIBILITY_SERVICE,
        AUTOSTART,
        IGNORE_BATTERY_OPTIMIZATIONS,
    }

    private TextView header_TV;
    private ImageView description_IV;
    private TextView description_TV;
    private Button ok_button;
    private TextView cancel_TV;
    private ConstraintLayout description_CL;
    private final ConstraintSet description_CS = new ConstraintSet();
    
    /**
     * The screen now shown, set by configure and read by both click handlers; it is null until the
     * first configure runs.
     */
    private TypeId type_id;
    /**
     * Only the value CERTIFICATE is ever tested; any other value, or null, selects the full list
     * of missing items.
     */
    private TypeId m_option;
    /**
     * Shared by every timer task and read only inside runOnUiThread, so screens advance one at a
     * time on the UI thread.
     */
    public Iterator<TypeId> show_screens_iterator;

    public void setOption(TypeId o) {
        m_option = o;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_guide,
                container, false);

        // Without arguments the guide starts at the first missing item.
        if (getArguments() == null) {
            initShowScreensIterator(null);
            return result;
        }
        // A missing "start_with" key yields null here, which also starts at the beginning.
        TypeId start_with = (TypeId) getArguments().get("start_with");
        initShowScreensIterator(start_with);

        return result;
    }

    private void initShowScreensIterator(TypeId start_with) {
        List<TypeId> show_screens;
        if (m_option == TypeId.CERTIFICATE) {
            show_screens = getCertPermOnly();
        } else {
            show_screens = getAllDisabledPerms();
        }
        initIterator(show_screens, start_with);
    }

    private List<TypeId> getCertPermOnly() {
        List<TypeId> result = new ArrayList<>();
        result.add(TypeId.CERTIFICATE);
        return result;
    }

    private List<TypeId> getAllDisabledPerms() {
        List<TypeId> result = new ArrayList<>();
        // The certificate screen is only offered below Android 11 (R), and only while no
        // certificate is installed.
        if (!Utilities.hasCertificateInstalled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            result.add(TypeId.CERTIFICATE);
        }
        // MIUI and ZenUI get their own extra screens instead of device admin; device admin is
        // asked for only on other systems.
        if (Utilities.isMiUi()) {
            result = addMiUiExtraPerms(result);
        } else if (Utilities.isZenUI()) {
            result = addZenUiExtraPerms(result);
        } else {
            if (!Utilities.hasAdminDevicePermission()) {
                result.add(TypeId.DEVICE_ADMIN);
            }
        }

        // The overlay screen is only added on Android 10 (Q) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Utilities.hasOverlayPermission(getActivity())) {
                result.add(TypeId.OVERLAY);
            }
        }

        if (!Utilities.hasUsagePermission()) {
            result.add(TypeId.PACKAGE_USAGE_STATS);
        }
        if (!Utilities.hasVPNPermission()) {
            result.add(TypeId.VPN);
        }
        // An empty list is possible when nothing is missing; the guide then shows no screen.
        return result;
    }

    private List<TypeId> addMiUiExtraPerms(List<TypeId> lst) {
        if (!Utilities.hasAutostartPermission()) {
            lst.add(TypeId.AUTOSTART);
        }
        if (!Utilities.hasAccessibilityServiceEnabled()) {
            lst.add(TypeId.ACCESSIBILITY_SERVICE);
        }
        if (!Utilities.hasIgnoreBatteryOptimizationsOption()) {
            lst.add(TypeId.IGNORE_BATTERY_OPTIMIZATIONS);
        }
        return lst;
    }

    private List<TypeId> addZenUiExtraPerms(List<TypeId> lst) {
        if (!Utilities.hasAutostartPermission()) {
            lst.add(TypeId.AUTOSTART);
        }
        return lst;
    }

    private void initIterator(List<TypeId> show_screens, TypeId start_with) {
        if (start_with == null) {
            show_screens_iterator = show_screens.iterator();
        } else {
            // Example: for [CERTIFICATE, OVERLAY, VPN] and start_with VPN, index is 2 and only VPN
            // is shown; a start_with not in the list gives -1, so the guide starts at 0.
            int index = show_screens.indexOf(start_with);
            show_screens_iterator = show_screens.listIterator(index != -1? index: 0);
        }
    }

    /**
     * has_sleep adds a 1000 ms delay, so the next screen appears after the user has been sent to a
     * system settings page. A new Timer is created on every call and ends after its one run.
     */
    public void showNextScreen(boolean has_sleep) {
        int delay = 0;
        if (has_sleep) {
            delay = 1000;
        }
        // The timer thread runs the task off the UI thread, so the task itself touches no views.
        Timer configure_screen_timer = new Timer();
        TimerTask configure_screen_timer_task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer after its single run lets its thread end.
                configure_screen_timer.cancel();
                // configure touches views, so it is posted to the UI thread. getActivity() is read
                // when the task fires, after the delay; a page left by then shows nothing more.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    // Once the iterator is used up nothing happens, so the last screen stays on
                    // display.
                    if (show_screens_iterator.hasNext()) {
                        try {
                            configure(show_screens_iterator.next());
                        } catch (Exception ignored) {}
                    }
                });
            }
        };
        configure_screen_timer.schedule(configure_screen_timer_task, delay);
    }

    private void configureDescriptionTextVisibility() {
        Point screen_size_dp = Utilities.getDisplaySize();
        final int description_text_visibility_id;
        // Example: a display 600 units high gives 600 < 650, so the description text is hidden to
        // save room; 700 keeps it visible.
        if (screen_size_dp.y < 650) {
            description_text_visibility_id = View.GONE;
        } else {
            description_text_visibility_id = View.VISIBLE;
        }
        description_TV.setVisibility(description_text_visibility_id);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first screen is shown through the same timer path with no delay, so it runs after
        // the view exists.
        showNextScreen(false);
    }

    /**
     * Views are looked up from the activity's view tree, so the fragment layout must already be
     * attached; configure calls this on every screen.
     */
    private void configureViews() {
        header_TV = getActivity().findViewById(R.id.guide_header_TV);
        description_IV = getActivity().findViewById(R.id.guide_description_IV);
        description_TV = getActivity().findViewById(R.id.guide_description_TV);
        ok_button = getActivity().findViewById(R.id.guide_ok_button);
        cancel_TV = getActivity().findViewById(R.id.guide_cancel_TV);
        description_CL = getActivity().findViewById(R.id.guide_description_CL);
        // The constraint set is cloned from the layout as it is now, so the bias changes in
        // configure start from the current constraints.
        description_CS.clone(description_CL);
        configureDescriptionTextVisibility();

        // Setting the listeners again on each screen replaces the earlier ones, so one tap
        // triggers one handler.
        ok_button.setOnClickListener(v -> onClickOkBtn());
        cancel_TV.setOnClickListener(v -> onClickCancelBtn());
        if (m_option == TypeId.CERTIFICATE) {
            cancel_TV.setVisibility(View.INVISIBLE);
        }
    }

    private void onClickOkBtn() {
        // type_id is the screen set by the latest configure; the switch has no default, so an
        // unknown value does nothing.
        switch (type_id) {
            case DEVICE_ADMIN:
                Utilities.launchDeviceAdminPermissionSettings(getActivity());
                showNextScreen(true);
                break;
            case OVERLAY:
                Utilities.launchOverlayPermissionSettings(getActivity());
                showNextScreen(true);
                // Polling starts after the settings page opens; if the permission is granted
                // within about a minute the app is started again with this start option.
                backToAppWhenPermissionActivated(CoreService.START_OPTION_RETURN_FROM_OVERLAY_SETTINGS,
                    (p) -> Utilities.hasOverlayPermission(getActivity()));
                break;
            case PACKAGE_USAGE_STATS:
                Utilities.launchUsagePermissionSettings();
                showNextScreen(true);
                backToAppWhenPermissionActivated(CoreService.START_OPTION_RETURN_FROM_USAGE_ACCESS_SETTINGS,
                    (p) -> Utilities.hasUsagePermission());
                break;
            case VPN:
                ((View_UI)getActivity()).m_presenter.onGuidePageVpnOkButtonClicked();
                break;
            case CERTIFICATE:
                ((View_UI)getActivity()).m_presenter.suspendAppLaunchWatchdog();
                String url = getResources().getString(R.string.guide_certificate_url);
                String filename = getResources().getString(R.string.certificate_filename);
                // The certificate is downloaded before anything is installed; the install and the
                // next screen both wait for this callback.
                Utilities.downloadFile(url, null, filename, () -> {
                    // The file is read from the app's files directory by name. The next screen
                    // follows only after the download callback runs, on a page still shown.
                    if (getActivity() == null) return;
                    // The path is the app files directory joined with "/" and the certificate file
                    // name.
                    String out_file = getActivity().getFilesDir().getPath() + "/" + filename;
                    Utilities.installCertificate(out_file);
                    showNextScreen(true);
                });
                break;
            case ACCESSIBILITY_SERVICE:
                Utilities.launchAccessibilitySettings(getActivity());
                showNextScreen(true);
                break;
            case AUTOSTART:
                // On systems that are neither MIUI nor ZenUI no page opens, yet the guide still
                // moves on.
                if (Utilities.isMiUi()) {
                    Utilities.launchAutoStartSettingsOnMIUI();
                } else if (Utilities.isZenUI()) {
                    Utilities.launchAutoStartSettingsOnZenUI();
                }
                showNextScreen(true);
                break;
            case IGNORE_BATTERY_OPTIMIZATIONS:
                Utilities.launchIgnoreBatteryOptimizationsSettingsOnMIUI();
                showNextScreen(true);
                break;
        }
    }

    // Polls the permission once a second for about a minute and brings the app back once it is granted.
    private void backToAppWhenPermissionActivated(final int startOption, final Predicate hasPermission){
        // The counter sits in a one-element array so the anonymous task can change it.
        final int[] counter = {0};
        final int maxCount = 60;
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The argument passed to test is null; the predicates given here ignore it.
                if(hasPermission.test(null)){
                    CoreService.setStartOption(startOption);
                    Utilities.startMyself();
                    // Cancelling right after the restart stops startMyself from being called again
                    // on later ticks.
                    timer.cancel();
                }
                // The check uses the value before the increment: runs see 0, 1, ... 61, and the
                // run that sees 61 cancels, so at most 62 checks run over about 61 seconds.
                if(counter[0]++ > maxCount) timer.cancel();
            }
        }, 0, 1000);
    }

    private void onClickCancelBtn() {
        // Only the certificate screen can be skipped; it moves on at once without the one-second
        // delay.
        switch (type_id) {
            case CERTIFICATE:
                showNextScreen(false);
                break;
        }
    }

    /**
     * Touches views, so it must run on the UI thread; showNextScreen posts it there.
     */
    public void configure(TypeId type_id) throws IllegalStateException {
        // Every case of the switch sets all of these, so the zero defaults matter only for the
        // default branch.
        int header_text_id = 0;
        int header_image_id = 0;
        int description_text_id = 0;
        int description_image_id = 0;
        int ok_text_id = 0;
        int cancel_text_id = 0;
        int cancel_visibility_id = 0;
        // Biases place the hand image inside its constraints, 0 at the left or top and 1 at the
        // right or bottom; for example OVERLAY uses 1.0 and 0.6, right edge and a little below the
        // middle.
        float hand_image_horizontal_bias = 0.0f;
        float hand_image_vertical_bias = 0.0f;
        switch (type_id) {
            case DEVICE_ADMIN:
                header_text_id = R.string.guide_device_admin_header;
                header_image_id = R.drawable.safe2_guide_header_device_admin;
                description_text_id = R.string.guide_device_admin_description;
                description_image_id = R.drawable.guide_admin_device;
                ok_text_id = R.string.guide_device_admin_ok;
                cancel_text_id = 0;
                cancel_visibility_id = View.GONE;
                hand_image_horizontal_bias = 0.5f;
                hand_image_vertical_bias = 0.746f;
                break;
            case OVERLAY:
                header_text_id = R.string.guide_overlay_header;
                header_image_id = R.drawable.safe2_guide_header_overlay;
                description_text_id = R.string.guide_overlay_description;
                description_image_id = R.drawable.guide_overlay;
                ok_text_id = R.string.guide_overlay_ok;
                cancel_text_id = 0;
                cancel_visibility_id = View.GONE;
                hand_image_horizontal_bias = 1.0f;
                hand_image_vertical_bias = 0.6f;
                break;
            case PACKAGE_USAGE_STATS:
                header_text_id = R.string.guide_package_usage_stats_header;
                header_image_id = R.drawable.safe2_guide_header_usage_access;
                description_text_id = R.string.guide_package_usage_stats_description;
                description_image_id = R.drawable.guide_usage_stats;
                ok_text_id = R.string.guide_package_usage_stats_ok;
                cancel_text_id = 0;
                cancel_visibility_id = View.GONE;
                hand_image_horizontal_bias = 0.98f;
                hand_image_vertical_bias = 0.933f;
                break;
            case VPN:
                header_text_id = R.string.guide_vpn_header;
                header_image_id = R.drawable.safe2_guide_header_vpn;
                description_text_id = R.string.guide_vpn_description;
                description_image_id = R.drawable.guide_vpn;
                ok_text_id = R.string.guide_vpn_ok;
                cancel_text_id = 0;
                cancel_visibility_id = View.GONE;
                hand_image_horizontal_bias = 0.943f;
                hand_image_vertical_bias = 1.0f;
                break;
            case CERTIFICATE:
                header_text_id = R.string.guide_certificate_header;
                header_image_id = R.drawable.safe2_guide_header_device_admin;
                description_text_id = R.string.guide_certificate_description;
                description_image_id = R.drawable.guide_certificate;
                ok_text_id = R.string.guide_certificate_ok;
                cancel_text_id = R.string.guide_certificate_cancel;
                // Cancel is shown only in the full guide; when the certificate is the sole screen
                // it cannot be skipped.
                if (m_option == TypeId.CERTIFICATE) {
                    cancel_visibility_id = View.GONE;
                } else {
                    cancel_visibility_id = View.VISIBLE;
                }
                hand_image_horizontal_bias = 0.941f;
                hand_image_vertical_bias = 1.0f;
                break;
            case ACCESSIBILITY_SERVICE:
                header_text_id = R.string.guide_accessibility_service_header;
                header_image_id = R.drawable.safe2_guide_header_device_admin;
                description_text_id = R.string.guide_accessibility_service_description;
                description_image_id = R.drawable.guide_accessibility_service;
                ok_text_id = R.string.guide_accessibility_service_ok;
                cancel_text_id = 0;
                cancel_visibility_id = View.GONE;
                hand_image_horizontal_bias = 0.95f;
                hand_image_vertical_bias = 0.576f;
                break;
            case AUTOSTART:
                header_text_id = R.string.guide_autostart_header;
                header_image_id = R.drawable.safe2_guide_header_device_admin;
                description_text_id = R.string.guide_autostart_description;
                description_image_id = R.drawable.guide_autostart;
                ok_text_id = R.string.guide_autostart_ok;
                cancel_text_id = 0;
                cancel_visibility_id = View.GONE;
                hand_image_horizontal_bias = 0.971f;
                hand_image_vertical_bias = 1.0f;
                break;
            case IGNORE_BATTERY_OPTIMIZATIONS:
                header_text_id = R.string.guide_ignore_battery_optimizations_header;
                header_image_id = R.drawable.safe2_guide_header_device_admin;
                description_text_id = R.string.guide_ignore_battery_optimizations_description;
                description_image_id = R.drawable.guide_ignore_battery_optimizations;
                ok_text_id = R.string.guide_ignore_battery_optimizations_ok;
                cancel_text_id = 0;
                cancel_visibility_id = View.GONE;
                hand_image_horizontal_bias = 0.919f;
                hand_image_vertical_bias = 0.96f;
                break;
            default:
                break;
        }
        // Views are bound before any of them is changed, and type_id is stored before the user can
        // tap OK.
        configureViews();

        this.type_id = type_id;
        header_TV.setText(getResources().getString(header_text_id));

        description_IV.setImageResource(description_image_id);
        description_CS.setHorizontalBias(R.id.guide_hand_IV, hand_image_horizontal_bias);
        description_CS.setVerticalBias(R.id.guide_hand_IV, hand_image_vertical_bias);
        // applyTo pushes the changed biases back onto the layout; without it the hand image would
        // not move.
        description_CS.applyTo(description_CL);

        description_TV.setText(getResources().getString(description_text_id));
        ok_button.setText(getResources().getString(ok_text_id));
        cancel_TV.setVisibility(cancel_visibility_id);
        // The cancel text is set only when visible, because the other screens leave cancel_text_id
        // at 0.
        if (cancel_visibility_id == View.VISIBLE) {
            cancel_TV.setText(getResources().getString(cancel_text_id));
        }
        if ("safedns_v2".equals("safedns_v2")) {
            // The header image view is found by its resource name at run time rather than through
            // a generated id.
            int header_id = getResources().getIdentifier("guide_header_IV", "id", getActivity().getPackageName());
            ImageView header_IV = getActivity().findViewById(header_id);
            header_IV.setImageResource(header_image_id);
        }
    }
}
