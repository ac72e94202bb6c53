/*
 * Shows why the current tariff cannot be used and offers two ways out: opening the tariff
 * selection page in the browser, or logging out through the presenter. The reason comes from the
 * "tariff_error_status" argument, which is mapped to a description string. An unknown code leaves
 * the description text as the layout defines it.
 */
package com.example.prototype.UI.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.prototype.R;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

public class ChangeTariffFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((View_UI) getActivity()).configureHeader(false, false);
        return inflater.inflate(R.layout.fragment_change_tariff, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.change_tariff_web_page_button).setOnClickListener((v) -> {
            Utilities.launchUrlInMyBrowser(getString(R.string.tariff_selection_url), true);
        });

        view.findViewById(R.id.change_tariff_re_login_button).setOnClickListener((v) -> {
            ((View_UI) getActivity()).m_presenter.logout();
        });

        // The caller must supply this key in the arguments; a missing key reads as 0, which
        // matches no known status.
        int error_status_id = getArguments().getInt("tariff_error_status");
        setErrorDescription(error_status_id);
    }

    /**
     * Codes expected in the "tariff_error_status" argument; each has its own description string.
     */
    public static final int ERROR_STATUS_MOBILE_DEVICE_NOT_SUPPORTED = 1;
    public static final int ERROR_STATUS_ENDED_PAID_PERIOD = 2;

    /**
     * Resolves the description string first and writes the text view only once a known code is
     * matched.
     */
    private void setErrorDescription(int error_status_id) {
        String error_description;
        switch (error_status_id) {
            case ERROR_STATUS_MOBILE_DEVICE_NOT_SUPPORTED:
                error_description =  getString(R.string.change_tariff_error_mobile_devices_not_supported);
                break;
            case ERROR_STATUS_ENDED_PAID_PERIOD:
                error_description =  getString(R.string.change_tariff_error_ended_paid_period);
                break;
            // An unknown status returns before the text view is touched, keeping the layout's
            // default text.
            default:
                return;
        }
        TextView error_TV = getActivity().findViewById(R.id.change_tariff_description_TV);
        error_TV.setText(error_description);
    }
}
