package com.example.prototype.UI.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.prototype.R;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

/**
 * Tells the user that this version is obsolete; the button opens the update page in the in-app
 * browser.
 */
public class AppUpdateFragment extends Fragment {

    /**
     * configureHeader runs in onCreateView, before inflation. The cast requires the host activity
     * to be View_UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((View_UI) getActivity()).configureHeader(false, false);
        return inflater.inflate(R.layout.fragment_app_update, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The update page needs no account, so the credentials are not passed.
        view.findViewById(R.id.app_update_button).setOnClickListener((v) -> {
            Utilities.launchUrlInMyBrowser(getString(R.string.app_update_url), false);
        });
    }
}
