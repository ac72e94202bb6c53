package com.example.prototype.UI.Fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.prototype.R;

/**
 * Shows the long app name (set in the layout) and the version name of the installed package.
 * The header is left as the menu page configured it; View_UI sets the title.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView version_TV = view.findViewById(R.id.about_version_TV);
        // about_version is a format string that takes the version name as its argument.
        version_TV.setText(getString(R.string.about_version, getVersionName()));
    }

    /**
     * The versionName of the own package, or "" if the package manager does not know it.
     */
    private String getVersionName() {
        // requireActivity throws when the fragment is detached. It is called from onViewCreated,
        // while the fragment is attached.
        try {
            return requireActivity().getPackageManager()
                    .getPackageInfo(requireActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With "" the label shows no version number.
            return "";
        }
    }
}
