/*
 * Shows the protection on/off switch, a status panel and a profile spinner, and forwards user
 * choices to the presenter held by the hosting View_UI activity. onViewCreated paints the state
 * passed in the arguments through setProtectionState, asks the presenter for a refresh, then loads
 * profiles into the spinner. A user flip of the switch recolours the labels, locks the switch for
 * a few seconds, shows LOADING and calls the presenter on a new thread. State pushed in from
 * outside goes through toggleSwitchQuietly so it does not echo back. Spinner positions map to
 * profile ids through two parallel lists.
 */
package com.example.prototype.UI.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.prototype.ProtectionStatus;
import com.example.prototype.R;
import com.example.prototype.UI.Misc.SpinnerAdapter;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {
    /**
     * Index of the selected profile in profileIds and profileNames; indexOf gives -1 when the
     * active profile is absent. onItemSelected compares against it to tell a real user choice from
     * the selection set in code.
     */
    private int spinnerPosition = -1;

    private ImageView protection_status_image;
    private TextView protection_status_text;
    private TextView protection_switch_on;
    private TextView protection_switch_off;
    private LinearLayout m_protection_switch_layout;
    private TextView m_error_TV;
    private TextView m_hint_TV;
    private LinearLayout root_layout;
    private Switch protectionSwitch;

    /**
     * Parallel lists: index i of each describes the same profile, filled in map iteration order by
     * setProfilesData, so a spinner position converts directly to a profile id.
     */
    private List<Integer> profileIds;
    private List<String> profileNames;

    public HomeFragment() {}

    /**
     * The order matters: labels and the LOADING status are updated first so the user sees feedback
     * at once, and the presenter call comes last, off the main thread.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = (buttonView, isChecked) -> { //isChecked protection status
        updateProtectionSwitchTextColors(isChecked);
        blockSwitch();
        updateProtectionStatus(isChecked, ProtectionStatus.LOADING);
        //Execute in new thread
        changeProtectionState();
    };

    /**
     * Detaching the listener around setChecked keeps a state pushed in from outside from
     * re-entering switchListener, which would lock the switch and send the same state back to the
     * presenter; reattaching restores handling of user flips.
     */
    private void toggleSwitchQuietly(boolean enabled){
        protectionSwitch.setOnCheckedChangeListener(null);
        protectionSwitch.setChecked(enabled);
        protectionSwitch.setOnCheckedChangeListener(switchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((View_UI)getActivity()).configureHeader(false, true);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Each toggle starts a fresh thread so the presenter call does not block the main thread;
     * isChecked is read when the thread runs, not when the user toggled.
     */
    private void changeProtectionState(){
        Thread thread = new Thread() {

            public void run() {
                ((View_UI)getActivity()).m_presenter.changeProtectionState(protectionSwitch.isChecked());
            }
        };
        thread.start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Only the switch comes from the fragment's own view; the status views below are looked up
        // through the activity.
        protectionSwitch = view.findViewById(R.id.protection_switch);
        protectionSwitch.setOnCheckedChangeListener(switchListener);

        protection_status_image = getActivity().findViewById(R.id.home_protection_status_IV);
        protection_status_text = getActivity().findViewById(R.id.home_protection_status_TV);

        protection_switch_on = getActivity().findViewById(R.id.home_protection_switch_on_TV);
        protection_switch_off = getActivity().findViewById(R.id.home_protection_switch_off_TV);
        m_protection_switch_layout = getActivity().findViewById(R.id.home_protection_switch_layout);
        m_error_TV = getActivity().findViewById(R.id.home_error_TV);
        m_hint_TV = getActivity().findViewById(R.id.home_hint_TV);
        root_layout = getActivity().findViewById(R.id.root_layout);

        // The status arrives as a ProtectionStatus ordinal, so "protection_status" = 0 selects
        // values()[0]; an out-of-range number throws ArrayIndexOutOfBoundsException, and a missing
        // key reads as 0.
        boolean protection_state = getArguments().getBoolean("protection_state");
        int protection_status_id_int = getArguments().getInt("protection_status");
        ProtectionStatus protection_status_id = ProtectionStatus.values()[protection_status_id_int];
        // The argument values are painted first so the screen is filled at once, and the presenter
        // refresh follows to replace them if they are stale.
        setProtectionState(protection_state, protection_status_id);
        ((View_UI)getActivity()).m_presenter.updateProtectionState();

        Button filtering_settings_button = view.findViewById(R.id.home_filtering_settings_button);
        filtering_settings_button.setOnClickListener(v -> Utilities.launchUrlInMyBrowser(view.getResources().getString(R.string.cabinet_url), true));

        // Profiles are loaded last, once the switch and status views are in place.
        initProfilesData();
    }

    public void setProtectionState(boolean enabled, ProtectionStatus status){
        // Before onViewCreated the switch is still null, so calls that arrive early are dropped
        // instead of throwing; a null status is ignored as well.
        if(protectionSwitch == null || status == null){
            return;
        }
        toggleSwitchQuietly(enabled);
        updateProtectionSwitchTextColors(enabled);
        updateProtectionStatus(enabled, status);
    }

    /**
     * Enabled highlights the "on" label and dims "off"; disabled swaps the two colours. The
     * isAdded check matters because getResources needs an attached fragment and throws otherwise.
     */
    public void updateProtectionSwitchTextColors(boolean enabled){
        int color_on_id;
        int color_off_id;
        if(enabled){
            color_on_id = R.color.colorHomeOnOffTVEnabled;
            color_off_id = R.color.colorHomeOnOffTVDisabled;
        }
        else{
            color_on_id = R.color.colorHomeOnOffTVDisabled;
            color_off_id = R.color.colorHomeOnOffTVEnabled;
        }
        if(isAdded()) {
            protection_switch_on.setTextColor(getResources().getColor(color_on_id));
            protection_switch_off.setTextColor(getResources().getColor(color_off_id));
        }
    }

    /**
     * Maps switch state and status to an image, a title, a page background and, for warning
     * statuses, a hint. When disabled, the status is ignored and the disabled shield and warning
     * background are always shown.
     */
    public void updateProtectionStatus(boolean enabled, ProtectionStatus status){
        int image_id = 0;
        int text_id = 0;
        int background_id = 0;
        int hint_id = 0;
        if(enabled){
            switch (status){
                case OK:{
                    image_id = R.drawable.shield_ok;
                    text_id = R.string.protection_status_ok;
                    background_id = R.drawable.background_ok;
                    break;
                }
                case LOADING:{
                    image_id = R.drawable.shield_loading;
                    text_id = R.string.protection_status_loading;
                    background_id = R.drawable.background_ok;
                    break;
                }
                case NO_INTERNET:{
                    image_id = R.drawable.shield_no_internet;
                    text_id = R.string.protection_status_no_internet;
                    background_id = R.drawable.background_warning;
                    hint_id = R.string.home_hint_no_internet;
                    break;
                }
                case VPN_REVOKED:{
                    image_id = R.drawable.shield_vpn_revoked;
                    text_id = R.string.protection_status_vpn_revoked;
                    background_id = R.drawable.background_warning;
                    hint_id = R.string.home_hint_vpn_revoked;
                    break;
                }
                case BAD_TARIFF:{
                    image_id = R.drawable.shield_ok;
                    text_id = R.string.protection_status_ok;
                    background_id = R.drawable.background_ok;
                    break;
                }
                case DEVICE_LIMIT:{
                    image_id = R.drawable.shield_disabled;
                    text_id = R.string.protection_status_device_limit;
                    background_id = R.drawable.background_warning;
                    hint_id = R.string.home_hint_device_limit;
                    break;
                }
            }
        }else{ //protection is disabled
            image_id = R.drawable.shield_disabled;
            text_id = R.string.protection_status_disabled;
            background_id = R.drawable.background_warning;
        }
        protection_status_image.setImageResource(image_id);
        protection_status_text.setText(text_id);
        root_layout.setBackgroundResource(background_id);

        // These three statuses are exactly the cases that set hint_id, so setText never receives 0
        // here; for them the switch row is replaced by the error and hint text.
        if(enabled && (status == ProtectionStatus.NO_INTERNET || status == ProtectionStatus.VPN_REVOKED || status == ProtectionStatus.DEVICE_LIMIT)){
            m_hint_TV.setText(hint_id);
            m_protection_switch_layout.setVisibility(View.GONE);
            m_error_TV.setVisibility(View.VISIBLE);
            m_hint_TV.setVisibility(View.VISIBLE);
        }else{
            // Every other case, including protection turned off, shows the switch row and hides
            // the error and hint.
            m_protection_switch_layout.setVisibility(View.VISIBLE);
            m_error_TV.setVisibility(View.GONE);
            m_hint_TV.setVisibility(View.GONE);
        }

    }

    /**
     * Stops rapid repeated toggles: the switch stays unclickable for 4000 ms after turning on and
     * 2000 ms after turning off. The no-argument Handler binds to the calling thread's looper,
     * which here is the main thread running the listener.
     */
    private void blockSwitch(){
        protectionSwitch.setClickable(false);
        Handler handler = new Handler();
        handler.postDelayed(() -> protectionSwitch.setClickable(true), protectionSwitch.isChecked() ? 4000 : 2000);
    }

    @Override
    public void onResume(){
        // The presenter is asked to refresh each time the fragment returns to the foreground, not
        // only on first creation.
        super.onResume();
        ((View_UI)getActivity()).m_presenter.updateProtectionState();
    }

    private void initSpinner(){
        FragmentActivity activity = getActivity();
        // The spinner is found by the resource name "spinner1" through getIdentifier rather than a
        // generated id.
        int spinId = getResources().getIdentifier("spinner1", "id", activity.getPackageName());
        Spinner spinner = activity.findViewById(spinId);

        // The adapter shows profileNames, so each spinner position equals the index of the same
        // profile in profileIds.
        ArrayAdapter<CharSequence> spinnerAdapter = new SpinnerAdapter<>(activity, R.layout.spinner_text, profileNames);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(spinnerAdapter);
        // spinnerPosition is -1 when the active profile is not in the list.
        spinner.setSelection(spinnerPosition);

        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner also reports the selection set in code. Comparing with
                        // spinnerPosition skips that callback, so the presenter only hears about a real
                        // change.
                        if(position != spinnerPosition){
                            spinnerPosition = position;
                            // The position is stored before the presenter call, so the selection
                            // the presenter may trigger is not treated as a new change.
                            onProfileChanged(profileIds.get(spinnerPosition));
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                }
        );
    }

    private void initProfilesData(){
        FragmentActivity activity = getActivity();
        // The active profile and the profile map are read from the presenter synchronously on the
        // main thread.
        int activeProfile = ((View_UI)activity).m_presenter.getActiveProfile();
        Map<Integer, String> profiles = ((View_UI)activity).m_presenter.getProfiles();
        setProfilesData(activeProfile, profiles);
    }

    /**
     * Rebuilds both lists from scratch and rebuilds the spinner. Example: profiles {7:"Home",
     * 9:"Work"} with active profile 9 give ids [7, 9], names ["Home", "Work"] and spinnerPosition
     * 1. The spinner order follows the iteration order of the map passed in.
     */
    public void setProfilesData(int activeProfile, Map<Integer, String> profiles){
        profileIds = new ArrayList<>();
        profileNames = new ArrayList<>();
        for(Map.Entry<Integer, String> entry : profiles.entrySet()){
            profileIds.add(entry.getKey());
            profileNames.add(entry.getValue());
        }
        spinnerPosition = profileIds.indexOf(activeProfile);
        onProfilesDataUpdated();
    }

    private void onProfilesDataUpdated(){
        initSpinner();
    }

    /**
     * Forwards the chosen profile id to the presenter.
     */
    private void onProfileChanged(int profileId){
        ((View_UI)getActivity()).m_presenter.selectProfile(profileId);
    }
}
