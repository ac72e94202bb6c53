/*
 * Shows the sign-in form and sends the entered name, email and password to the hosting activity's
 * presenter. The sign-in button and the Enter key on the password field both call trySignIn. The
 * registration button opens the registration page, and the forgot-password link opens a URL taken
 * from resources. Results come back through setIncorrectLoginPassword and setErrorMessage, which
 * show toasts while the fragment has an activity. The host must be a View_UI for the casts to
 * succeed.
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
import com.example.prototype.Utilities;

public class SignInFragment extends Fragment {
    EditText etPassword;
    EditText etEmail;
    Button btnSignIn;
    TextView tvIncorrectLoginPassword;
    Button btnRegistration;
    EditText etName;
    final View.OnClickListener oclBtnSignIn = v -> trySignIn();

    /**
     * configureHeader(false, false) runs on the activity before the layout is inflated, each time
     * the view is created.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((View_UI) (getActivity())).configureHeader(false, false);
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView forgot_password_tv = view.findViewById(R.id.ForgotPasswordTV);
        // The link target comes from the forgot_password_url string resource and opens through
        // Utilities.launchUrlInMyBrowser.
        forgot_password_tv.setOnClickListener((v1) -> Utilities.launchUrlInMyBrowser( getString(R.string.forgot_password_url), false));

        etName = view.findViewById(R.id.nameET);
        etEmail = view.findViewById(R.id.userET);//aka login, aka email
        etPassword = view.findViewById(R.id.passwordET);
        btnSignIn = view.findViewById(R.id.SignInBtn);
        btnSignIn.setOnClickListener(oclBtnSignIn);
        btnRegistration = view.findViewById(R.id.sign_in_registration_button);
        // oclBtnRegistration is declared further down, but field initializers run at construction,
        // so it is already set when this line runs.
        btnRegistration.setOnClickListener(oclBtnRegistration);
        tvIncorrectLoginPassword = view.findViewById(R.id.IncorrectLoginPasswordTV);

        // As on the registration page, only the key-down of Enter counts, and false is returned so
        // the field still receives the key.
        etPassword.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    trySignIn();
            return false;
        });


        // Replaces the listener set above on the same button with one that makes the same
        // showRegistrationPage call.
        initRegBtnForSafe2(view);

        animateCubes();

    }

    final View.OnClickListener oclBtnRegistration = v -> ((View_UI) (getActivity())).showRegistrationPage();

    private void trySignIn()
    {
        // Hides the keyboard before the values are read and sent, on both the button path and the
        // Enter key path.
        Utilities.hideKeyboard(getActivity());
        String name = etName.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        ((View_UI) (getActivity())).m_presenter.onSignInClicked(name, email, password);
    }

    public void setIncorrectLoginPassword(boolean isVisible)
    {
        // The literal is compared with itself, so this toast branch always runs. Passing true
        // shows a toast when an activity is attached; passing false shows nothing.
        if ("safedns_v2".equals("safedns_v2"))
        {
            FragmentActivity activity = getActivity();
            if (isVisible && activity != null)
                Toast.makeText(activity, "Wrong credentials", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (isVisible)
                tvIncorrectLoginPassword.setText(getString(R.string.sign_in_error_message_incorrect_login_password));
            else
                tvIncorrectLoginPassword.setText("");
        }
    }

    public void setErrorMessage(String msg)
    {
        // The same always-true branch applies. The message is toasted only while getActivity() is
        // non-null, so a call after the fragment detaches shows nothing.
        if ("safedns_v2".equals("safedns_v2"))
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
        else
        {
            tvIncorrectLoginPassword.setText(msg);
        }
    }

    private void initRegBtnForSafe2(View view)
    {
        // The condition is always true, so the replacement listener is always installed.
        if ("safedns_v2".equals("safedns_v2"))
        {
            Button btn = view.findViewById(R.id.sign_in_registration_button);
            btn.setOnClickListener(view1 -> {
                ((View_UI) (getActivity())).showRegistrationPage();
            });
        }
    }

    /**
     * Runs the same cube animation as the registration page with this page's cube names: cube1
     * uses CUBE_DELAY_2 and cube2 uses CUBE_DELAY_1.
     */
    private void animateCubes() {
        @Nullable FragmentActivity activity = getActivity();
        @Nullable ImageView cube1 = (ImageView) AnimUtilsKt.findView(activity, "sign_in_cube1");
        @Nullable ImageView cube2 = (ImageView) AnimUtilsKt.findView(activity, "sign_in_cube2");

        AnimUtilsKt.startAnim(activity, cube1, R.anim.cube_alpha, AnimUtilsKt.CUBE_DELAY_2);
        AnimUtilsKt.startAnim(activity, cube2, R.anim.cube_alpha, AnimUtilsKt.CUBE_DELAY_1);

    }
}
