/*
 * Shows the registration form and forwards its four inputs to the hosting activity's presenter.
 * onViewCreated binds the fields, wires both the register button and the Enter key on the
 * repeated-password field to tryRegister, and starts the two cube animations. The hosting activity
 * must be a View_UI, because tryRegister casts it to reach m_presenter. The text is passed exactly
 * as entered, with no checks in this class, and errors come back through showErrorMessage.
 */
package com.example.prototype.UI.Fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.prototype.R;
import com.example.prototype.UI.Safe_v2.AnimUtilsKt;
import com.example.prototype.UI.View_UI;

public class RegistrationFragment extends Fragment {
    private EditText m_name_ET;
    private EditText m_email_ET;
    private EditText m_password_ET;
    private EditText m_password_again_ET;
    private TextView m_error_message;

    final View.OnClickListener ocl_registration_button = v-> tryRegister();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_name_ET           = view.findViewById(R.id.registration_name_ET);
        m_email_ET          = view.findViewById(R.id.registration_email_ET);
        m_password_ET       = view.findViewById(R.id.registration_password_ET);
        m_password_again_ET = view.findViewById(R.id.registration_password_again_ET);
        m_error_message     = view.findViewById(R.id.registration_error_message_TV);

        Button registration_button = view.findViewById(R.id.registration_ok_button);
        registration_button.setOnClickListener(ocl_registration_button);

        // Only the key-down of Enter triggers registration, so one press sends one request.
        // Returning false leaves the event unconsumed, so the field still handles it.
        m_password_again_ET.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN)
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    tryRegister();
            return false;
        });

        animateCubes();
    }

    public void showErrorMessage(String message)
    {
        // The condition compares a string literal with itself, so it is always true and errors
        // appear as a short toast; m_error_message is written only in the other branch.
        if ("safedns_v2".equals("safedns_v2"))
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        else
            m_error_message.setText(message);
    }

    /**
     * Reads each field's text at the moment of the call, so the button and the Enter key both send
     * the current contents, including empty strings.
     */
    private void tryRegister()
    {
        String name = m_name_ET.getText().toString();
        String email = m_email_ET.getText().toString();
        String password = m_password_ET.getText().toString();
        String password_again = m_password_again_ET.getText().toString();
        ((View_UI)(getActivity())).m_presenter.onRegistrationClicked(name, email, password, password_again);
    }

    /**
     * The cubes are looked up by view name through the activity and may be null. Both get the same
     * cube_alpha animation with different delays, so they start at different times.
     */
    private void animateCubes() {
        @Nullable FragmentActivity activity = getActivity();
        @Nullable ImageView cube1 = (ImageView) AnimUtilsKt.findView(activity, "registration_cube1");
        @Nullable ImageView cube2 = (ImageView) AnimUtilsKt.findView(activity, "registration_cube2");

        AnimUtilsKt.startAnim(activity, cube1, R.anim.cube_alpha, AnimUtilsKt.CUBE_DELAY_2);
        AnimUtilsKt.startAnim(activity, cube2, R.anim.cube_alpha, AnimUtilsKt.CUBE_DELAY_1);

    }
}
