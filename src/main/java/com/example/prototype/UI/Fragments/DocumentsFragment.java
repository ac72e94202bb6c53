/*
 * Shows a documents screen with links to the terms of service and privacy policy, a language
 * picker and a confirm button. The terms open in the browser, the privacy policy opens the in-app
 * long text page, and confirm moves to the sign-in page. The only language offered is English.
 */
package com.example.prototype.UI.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.prototype.R;
import com.example.prototype.UI.View_UI;
import com.example.prototype.Utilities;

public class DocumentsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((View_UI) getActivity()).configureHeader(false, false);
        return inflater.inflate(R.layout.fragment_documents, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView terms_of_service_tv = view.findViewById(R.id.documents_terms_of_service_TV);
        TextView privacy_policy_tv = view.findViewById(R.id.documents_privacy_policy_TV);

        // The false flag here differs from the tariff and cabinet links, which pass true.
        terms_of_service_tv.setOnClickListener((v) ->
                Utilities.launchUrlInMyBrowser(getString(R.string.terms_of_service_url), false));

        // The privacy policy stays in the app and is shown by the activity rather than by the
        // browser.
        privacy_policy_tv.setOnClickListener((v) ->{
            ((View_UI) getActivity()).showLongTextPage();
        });

        // Each entry becomes one spinner row, drawn with the spinner_row layout into its
        // spinner_item_TV text view.
        String[] languages = {"English"};

        Spinner mySpinner = getActivity().findViewById(R.id.language_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_row, R.id.spinner_item_TV, languages);
        mySpinner.setAdapter(adapter);

        // Confirming leaves this screen and moves to the sign-in page.
        getActivity().findViewById(R.id.confirm_button).setOnClickListener(v -> {
            ((View_UI) getActivity()).showSignInPage();
        });
    }
}
