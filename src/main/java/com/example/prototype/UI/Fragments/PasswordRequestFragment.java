/*
 * Shows a password prompt with the current protection status and a line giving the reason the
 * password is needed. init must supply the view and presenter before the view is created, because
 * onCreateView returns no layout without them. onViewCreated paints the status from the arguments
 * and then from the presenter, sets the reason text and wires the Enter key and the unlock button
 * to unlock. unlock clears the field and passes the text to presenter.onAuthClicked;
 * setIncorrectPassword shows a toast when called with true.
 */
package com.example.prototype.UI.Fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.prototype.ProtectionStatus;
import com.example.prototype.R;
import com.example.prototype.UI.Contract_UI;
import com.example.prototype.UI.Safe_v2.AnimUtilsKt;
import com.example.prototype.Utilities;

public class PasswordRequestFragment extends Fragment
{
    /**
     * Set only through init; onCreateView and the later steps depend on them.
     */
    private Contract_UI.Presenter m_presenter;
    private Contract_UI.View m_view;

    private TextView block_reason_TV;
    private ImageView protection_status_image;
    private TextView protection_status_text;
    private String invalid_password_message;
    private TextView tvIncorrectLoginPassword;
    private EditText etPassword;

    private LinearLayout root_layout;

    /**
     * Read from the arguments by ordinal in onViewCreated; the two settings reasons share one
     * message.
     */
    public enum BlockReasonId
    {
        UNLOCK_SELF_SETTINGS,
        UNLOCK_SYSTEM_SETTINGS,
        UNINSTALL_MYSELF,
    }

    public PasswordRequestFragment(){}

    public void init(Contract_UI.View view, Contract_UI.Presenter presenter){
        m_view = view;
        m_presenter = presenter;
    }

    /**
     * Shows a toast only when show is true and the fragment still has an activity; false does
     * nothing.
     */
    public void setIncorrectPassword(boolean show){
        FragmentActivity activity = getActivity();
        if(show && activity !=null){
            Toast.makeText(activity, this.getString(R.string.toast_incorrect_password), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning null means no layout, and Android then skips onViewCreated, so the unset
        // presenter is never used.
        if(m_view == null) return null;

        // Kept so updateProtectionStatus can change the page background.
        root_layout = getActivity().findViewById(R.id.root_layout);
        m_view.configureHeader(false, false);
        return inflater.inflate(R.layout.fragment_password_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        invalid_password_message = getString(R.string.password_request_invalid_password_message);

        block_reason_TV = view.findViewById(R.id.block_reason_TV);
        protection_status_image = view.findViewById(R.id.protection_status_IV);
        protection_status_text = view.findViewById(R.id.protection_status_TV);
        boolean protection_state = getArguments().getBoolean("protection_state");
        int protection_status_id_int = getArguments().getInt("protection_status");
        // The status and block reason arrive as enum ordinals; an out-of-range number throws
        // ArrayIndexOutOfBoundsException, and a missing key reads as 0.
        ProtectionStatus protection_status_id = ProtectionStatus.values()[protection_status_id_int];
        updateProtectionStatus(protection_state, protection_status_id);
        int block_reason_id_int = getArguments().getInt("block_reason_id");
        BlockReasonId block_reason_id =  BlockReasonId.values()[block_reason_id_int];
        updateBlockReason(block_reason_id);
        // Painted again from the presenter's current state, replacing the values painted from the
        // arguments above.
        updateProtectionStatus(m_presenter.getProtectState(), m_presenter.getState().getProtectionStatus());

        etPassword = view.findViewById(R.id.password_ET);
        tvIncorrectLoginPassword = view.findViewById(R.id.IncorrectLoginPasswordTV);

        // Only ACTION_DOWN of Enter triggers unlock, so one key press unlocks once rather than
        // also on key up. Returning false lets the field handle the key as usual.
        getActivity().findViewById(R.id.password_ET).setOnKeyListener((v, keyCode, event) -> { // handle enter on ET
            if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER){
                unlock();
            }
            return false;
        });

        getActivity().findViewById(R.id.password_request_unlock_button).setOnClickListener(v -> unlock()); // handle button click

        TextView forgot_password_tv = view.findViewById(R.id.password_request_forgot_password_TV);
        forgot_password_tv.setOnClickListener(v -> Utilities.launchUrlInMyBrowser(getString(R.string.forgot_password_url), false));

        animateCubes();
    }

    private void unlock(){
        // The keyboard is hidden and the field cleared before the presenter call, so the typed
        // password does not stay on screen.
        Utilities.hideKeyboard(getActivity());
        String password = etPassword.getText().toString();
        etPassword.setText("");
        m_presenter.onAuthClicked(password);
    }

    public void updateProtectionStatus(boolean enabled, ProtectionStatus status){
        // Returns until onViewCreated has found the status views, so early calls are ignored.
        if(protection_status_image == null || protection_status_text == null){
            return;
        }
        int image_id = 0;
        int text_id = 0;
        int background_id = 0;
        // When disabled, the status is ignored and the disabled shield and warning background are
        // always shown.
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
                    break;
                }
                case VPN_REVOKED:{
                    image_id = R.drawable.shield_vpn_revoked;
                    text_id = R.string.protection_status_vpn_revoked;
                    background_id = R.drawable.background_warning;
                    break;
                }
                case BAD_TARIFF:{
                    image_id = R.drawable.shield_error;
                    text_id = R.string.protection_status_bad_tariff;
                    background_id = R.drawable.background_warning;
                    break;
                }
                case DEVICE_LIMIT:{
                    image_id = R.drawable.shield_disabled;
                    text_id = R.string.protection_status_device_limit;
                    background_id = R.drawable.background_warning;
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
    }

    public void updateBlockReason(BlockReasonId reason_id){
        int string_id = 0;
        switch(reason_id){
            // The two settings reasons fall through to the same message.
            case UNLOCK_SELF_SETTINGS:
            case UNLOCK_SYSTEM_SETTINGS: {
                string_id = R.string.block_reason_enter_settings;
                break;
            }
            case UNINSTALL_MYSELF:{
                string_id = R.string.block_reason_uninstall_myself;
                break;
            }
            default:
                break;
        }

        block_reason_TV.setText(getString(string_id));
    }

    /**
     * Both cubes are found by name through AnimUtilsKt.findView and run the cube_alpha animation,
     * each with its own delay constant.
     */
    private void animateCubes() {
        FragmentActivity activity = getActivity();
        ImageView cube1 = (ImageView)AnimUtilsKt.findView(activity, "password_cube1");
        ImageView cube2 = (ImageView) AnimUtilsKt.findView(activity, "password_cube2");
        AnimUtilsKt.startAnim(activity, cube1, R.anim.cube_alpha, AnimUtilsKt.CUBE_DELAY_2);
        AnimUtilsKt.startAnim(activity, cube2, R.anim.cube_alpha, AnimUtilsKt.CUBE_DELAY_1);
    }
}
